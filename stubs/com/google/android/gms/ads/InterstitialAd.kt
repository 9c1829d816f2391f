// Stand-in for Google Mobile Ads, which can't be had here: an interstitial that never loads.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = failLoad { adListener }

    /** No ad ever loads, so there is nothing to show. */
    fun show() {}
}
