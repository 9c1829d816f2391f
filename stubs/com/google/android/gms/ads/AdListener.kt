// Stand-in for Google Mobile Ads, which can't be had here: the listener of an ad's load.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

/**
 * There is no ad network here, so every load fails as the real SDK's does offline. The failure is
 * posted on the main looper, so a listener set just after loadAd still hears it.
 */
internal fun failLoad(listener: () -> AdListener?) {
    Handler(Looper.getMainLooper()).post {
        listener()?.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR)
    }
}
