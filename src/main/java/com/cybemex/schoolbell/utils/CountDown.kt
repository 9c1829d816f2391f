/*
 * Wraps the platform CountDownTimer with callback lambdas and tracks the running state and the
 * last reported remaining time. Call startCountdown rather than start so that the listeners and
 * the running flag are set.
 */
package com.cybemex.schoolbell.utils

import android.os.CountDownTimer

class CountDown(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    var onTickListener: ((Long) -> Unit)? = null
    var onFinishListener: (() -> Unit)? = null
    /**
     * Stays 0 until the first tick, and cancelCountdown does not reset it.
     */
    var remainingTime: Long = 0L
        private set
    var isRunning: Boolean = false
        private set

    fun startCountdown(onTick: (Long) -> Unit, onFinish: () -> Unit) {
        this.isRunning = true
        this.onTickListener = onTick
        this.onFinishListener = onFinish
        start()
    }

    override fun onTick(millisUntilFinished: Long) {
        this.remainingTime = millisUntilFinished
        onTickListener?.invoke(millisUntilFinished)
    }

    override fun onFinish() {
        isRunning = false
        onFinishListener?.invoke()
    }

    fun cancelCountdown() {
        isRunning = false
        this.cancel()
    }
}
