/*
 * Counts down in the foreground and, when the countdown reaches zero, opens MainActivity with
 * ACTION_TIME_BOMB. startService passes the delay as an extra. onStartCommand then holds a partial
 * wake lock, replaces any earlier countdown and refreshes one notification on each tick. Tapping
 * that notification broadcasts ACTION_TIME_BOMB_CANCELLED, which the receiver registered in
 * onCreate handles by cancelling the countdown and stopping the service. The finish path and the
 * cancel path share wakeLock, fromWakefulReceiver and startIntent, and each completes the wakeful
 * start intent when there is one.
 */
package com.cybemex.schoolbell

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.app.NotificationCompat

import com.cybemex.schoolbell.utils.CountDown
import com.cybemex.schoolbell.utils.toHHMMSS

class TimeBombService : Service() {

    companion object {

        const val ACTION_TIME_BOMB = "action_time_bomb"
        const val ACTION_TIME_BOMB_CANCELLED = "action_time_bomb_cancelled"
        const val EXTRAS_MILLIS_IN_FUTURE = "millis_in_future"
        const val EXTRAS_FROM_WAKEFUL_RECEIVER = "from_wakeful"
        private const val NOTIFICATION_ID = 345

        /**
         * Starts without EXTRAS_FROM_WAKEFUL_RECEIVER, so fromWakefulReceiver reads false for
         * starts made here.
         */
        fun startService(context: Context, millisInFuture: Long) {
            val serviceIntent = Intent(context, TimeBombService::class.java)
            serviceIntent.putExtra(EXTRAS_MILLIS_IN_FUTURE, millisInFuture)
            context.startService(serviceIntent)
        }
    }

    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var notificationManager: NotificationManager
    private lateinit var timeBombCancelledReceiver: TimeBombCancelledReceiver
    /**
     * Only the latest countdown is kept, and onStartCommand cancels the previous one before
     * replacing it.
     */
    private var mCountDownTimer: CountDown? = null
    private var fromWakefulReceiver = false
    /**
     * Kept so the cancel receiver, which receives the broadcast intent instead, can still complete
     * the intent that started this countdown.
     */
    private var startIntent: Intent? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        timeBombCancelledReceiver = TimeBombCancelledReceiver()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SchoolBell TimeBomb Lock")
        registerReceiver(timeBombCancelledReceiver, IntentFilter(ACTION_TIME_BOMB_CANCELLED))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent carries no delay, so no countdown is started.
        if (intent == null) return Service.START_NOT_STICKY

        // The partial wake lock keeps the CPU running while the screen is off. Repeated starts
        // acquire it only once, and it is released when the countdown ends or is cancelled.
        if (!wakeLock.isHeld) {
            wakeLock.acquire()
        }
        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancelCountdown()
        }
        fromWakefulReceiver = intent.getBooleanExtra(EXTRAS_FROM_WAKEFUL_RECEIVER, false)
        startIntent = intent

        // A missing extra gives a delay of 0.
        val millisInFuture = intent.getLongExtra(EXTRAS_MILLIS_IN_FUTURE, 0)
        mCountDownTimer = CountDown(millisInFuture, 100L)
        // The first callback receives a millisecond value that becomes the notification title. The
        // second runs when the countdown finishes.
        mCountDownTimer!!.startCountdown({
            notificationManager.notify(NOTIFICATION_ID, buildNotification(it))
        }, {
            // The finish path opens the activity first and then removes the notification, the wake
            // lock and the service. It completes the `intent` captured from this start.
            startActivity(buildStartingIntent())
            notificationManager.cancel(NOTIFICATION_ID)
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            if (fromWakefulReceiver) {
                WakefulReceiver.completeWakefulIntent(intent)
            }
            stopSelf()
        })
        // Uses the same ID as the tick notifications, so each tick updates the foreground
        // notification instead of adding a second one.
        startForeground(NOTIFICATION_ID, buildNotification(millisInFuture))
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(timeBombCancelledReceiver)
        // A countdown still running when the service dies is handed over to be restarted
        if (mCountDownTimer!!.isRunning) {
            val restartIntent = Intent(WakefulReceiver.ACTION_WAKEFUL_RESTART)
            restartIntent.putExtra(EXTRAS_MILLIS_IN_FUTURE, mCountDownTimer!!.remainingTime)
            sendBroadcast(restartIntent)
        }
    }

    private fun buildNotification(millisInFuture: Long): Notification {
        // The title shows the remaining time as formatted by toHHMMSS. For example, 3661000 ms
        // would show as 01:01:01 if toHHMMSS pads hours.
        return NotificationCompat.Builder(this)
                .setContentTitle("Fires in ${millisInFuture.toHHMMSS()}")
                .setSmallIcon(R.mipmap.icon)
                .setContentText("Click to cancel")
                .setContentIntent(buildCancellingIntent())
                .build()
    }

    private fun buildCancellingIntent(): PendingIntent {
        val cancelIntent = Intent()
        cancelIntent.action = ACTION_TIME_BOMB_CANCELLED
        cancelIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 100 with FLAG_UPDATE_CURRENT gives one shared PendingIntent each time a
        // notification is rebuilt. The intent has no component, so it reaches
        // TimeBombCancelledReceiver through the IntentFilter registered in onCreate.
        return PendingIntent.getBroadcast(this, 100, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildStartingIntent(): Intent {
        val intent = Intent(baseContext, MainActivity::class.java)
        intent.action = ACTION_TIME_BOMB
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a Service rather
        // than an Activity. SINGLE_TOP lets a MainActivity already on top receive the intent
        // instead of a new instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        return intent
    }

    private inner class TimeBombCancelledReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Follows the finish path's cleanup, except that MainActivity is not opened.
            mCountDownTimer!!.cancelCountdown()
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            if (fromWakefulReceiver) {
                WakefulReceiver.completeWakefulIntent(startIntent)
            }
            stopSelf()
        }
    }
}
