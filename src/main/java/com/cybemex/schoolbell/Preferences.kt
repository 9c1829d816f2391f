/*
 * Stores the bell name and vibrate flag in the default shared preferences, reading on every get
 * and committing synchronously on every set.
 */
package com.cybemex.schoolbell

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Preferences(context: Context) {

    private val KEY_BELL_NAME = "key_bell_name"
    private val KEY_VIBRATE = "key_vibrate"

    private val DEFAULT_SHOULD_VIBRATE = true
    private val DEFAULT_BELL_NAME = "School Bell 1"

    private val mSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Created once and reused by both setters; each commit writes all edits pending in it.
     */
    private val mEditor: SharedPreferences.Editor = mSharedPreferences.edit()

    /**
     * A missing key yields the default name, which the non-null assertion relies on.
     */
    var bellName: String
        get() = mSharedPreferences.getString(KEY_BELL_NAME, DEFAULT_BELL_NAME)!!
        set(name) {
            mEditor.putString(KEY_BELL_NAME, name)
            mEditor.commit()
        }

    var vibrate: Boolean
        get() = mSharedPreferences.getBoolean(KEY_VIBRATE, DEFAULT_SHOULD_VIBRATE)
        set(shouldVibrate) {
            mEditor.putBoolean(KEY_VIBRATE, shouldVibrate)
            mEditor.commit()
        }

}
