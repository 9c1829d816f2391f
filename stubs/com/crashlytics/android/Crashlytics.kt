// Stand-in for Crashlytics, which can't be had here: a kit that reports nothing.
package com.crashlytics.android

class Crashlytics
