package com.cybemex.schoolbell

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import io.fabric.sdk.android.Fabric

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val SECONDS_TO_WAIT_FOR_AD = 3
    }

    private var timer: CountDownTimer? = null
    private var finished = false
    private var interstitialOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_splash)
        prepareAdMob()

        // Limits how long the ad may take to load before moving on to the Main Activity
        timer = object : CountDownTimer(SECONDS_TO_WAIT_FOR_AD * 1000L, 500) {
            override fun onFinish() {
                startMainActivity()
            }

            override fun onTick(millisUntilFinished: Long) {}
        }
        timer!!.start()
    }

    override fun onResume() {
        super.onResume()

        // Returning to this Activity after the Interstitial was shown moves on to the Main Activity
        if (interstitialOpened) {
            startMainActivity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the Splash before it moves on cancels the wait and any late ad callback
        timer?.cancel()
        finished = true
    }

    /**
     * Creates the Ad and prepares it for usage
     */
    private fun prepareAdMob() {
        val fullScreenAd = InterstitialAd(this)
        fullScreenAd.adUnitId = resources.getString(R.string.admob_interstitial_id)
        fullScreenAd.loadAd(AdRequest.Builder().build())
        fullScreenAd.adListener = object : AdListener() {
            /**
             * Upon failing to load the Ad, jump straight to the Main Activity and close the Splash.
             */
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)

                if (!finished) { // Only start Activity if the timer has not done so.
                    startMainActivity()
                }
            }

            /**
             * Upon successfully loading the Ad, put it in view.
             */
            override fun onAdLoaded() {
                super.onAdLoaded()

                // An ad that loads after the timer or a failure has already moved on is never
                // shown.
                if (!finished) {
                    timer!!.cancel()
                    // Tells onResume to continue to the Main Activity once the interstitial is
                    // closed.
                    interstitialOpened = true
                    fullScreenAd.show()
                }
            }
        }
    }

    /**
     * Starts the Main Activity and finish the Splash Activity
     */
    private fun startMainActivity() {
        timer?.cancel()
        // The ad callbacks check this flag, so the Main Activity is started only once.
        finished = true
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
