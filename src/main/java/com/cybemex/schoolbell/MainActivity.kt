/*
 * Rings a selectable bell sound with pulsing and frame animations, and lets the user set volume,
 * sound, vibration and a countdown that rings the bell when it reaches zero. onCreate restores the
 * saved bell, prepares the player and a partial wake lock, wires the widgets, and then handles the
 * launch intent. A running countdown is handed to TimeBombService in onStop with its remaining
 * time. The service's ACTION_TIME_BOMB intent comes back through handleNewIntent, which plays the
 * bell. The wake lock is shared by the player callback, handleNewIntent and onStop, so it must
 * exist before any of them runs.
 */
package com.cybemex.schoolbell

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.SeekBar

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.cybemex.schoolbell.audio.AudioHelper
import com.cybemex.schoolbell.audio.AudioPlayer
import com.cybemex.schoolbell.custom.RateDialog
import com.cybemex.schoolbell.domain.Bells
import com.cybemex.schoolbell.utils.CountDown
import com.cybemex.schoolbell.utils.animateProgress
import com.cybemex.schoolbell.utils.toHHMMSSmmm
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    private lateinit var rateDialog: RateDialog
    private lateinit var wakeLock: PowerManager.WakeLock

    private val preferences by lazy { Preferences(this) }

    private val audioHelper by lazy { AudioHelper(this, AudioManager.STREAM_MUSIC, 8) }
    internal val audioPlayer by lazy { AudioPlayer(this) }

    private lateinit var bells: Bells
    lateinit var bellFrameAnimation: AnimationDrawable
    lateinit var bellScaleAnimation: ScaleAnimation

    // Null when no countdown exists; startTimer sets it and onStop clears it.
    private var countDown : CountDown? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(viewToolbar)
        // These window flags let the activity appear over the lock screen, turn the screen on and
        // keep it on, so an intent from the service can ring the bell visibly.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        bells = Bells()
        // The saved bell is restored before prepareUI builds the spinner, so currentBellPosition
        // already points at it.
        bells.setCurrentBell(preferences.bellName)

        audioHelper.controlStream()
        // The callback stops the animations and releases the wake lock if it is held. It reads
        // wakeLock only when invoked, so the lateinit assignment below must come first.
        audioPlayer.setListener {
            stopBellAnimations()
            if (wakeLock.isHeld) wakeLock.release()
        }
        audioPlayer.prepare(bells.currentBellSoundId)

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SchoolBell MainActivity Lock")

        prepareUI()
        prepareAnimations()
        prepareAdMob()
        handleNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // rateDialog is assigned in prepareUI during onCreate, so it is initialised before the
        // first onResume.
        rateDialog.show()
    }

    override fun onPause() {
        super.onPause()
        audioPlayer.stop()
        stopBellAnimations()
    }

    override fun onStop() {
        super.onStop()
        // Hand a running countdown over to TimeBombService with the time that is left
        countDown?.takeIf { it.isRunning }?.let{ countDown ->
            viewTimer.text = "00:00:00.000"
            // Only the service keeps timing after this, because the local countdown is cancelled
            // right away.
            TimeBombService.startService(this, countDown.remainingTime)
            countDown.cancel()
        }
        // Also drops a finished or cancelled countdown, so handleNewIntent does not see a stale
        // one.
        countDown = null

        if (wakeLock.isHeld) wakeLock.release()
    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayer.release()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNewIntent(intent)
    }

    // The three volume keys are consumed by returning true and drive audioHelper directly, with
    // the seek bar animated to the new level. All other keys go to the default handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_MUTE -> {
            audioHelper.mute()
            viewVolumeBar.animateProgress(audioHelper.getVolumeLevel())
            true
        }
        KeyEvent.KEYCODE_VOLUME_DOWN -> {
            audioHelper.volumeDown()
            viewVolumeBar.animateProgress(audioHelper.getVolumeLevel())
            true
        }
        KeyEvent.KEYCODE_VOLUME_UP -> {
            audioHelper.volumeUp()
            viewVolumeBar.animateProgress(audioHelper.getVolumeLevel())
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.menu_privacy_policy -> {
                startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://schoolbell.example/school-bell-privacy-policy") })
            }
        }
        // Returns true for every item, including ones not matched above.
        return true
    }

    private fun handleNewIntent(intent: Intent) {
        // Ordinary launches without an action do nothing here.
        if (intent.action == null) return
        if (intent.action == TimeBombService.ACTION_TIME_BOMB) {

            // Keeps the CPU awake until the sound starts. If the bell is already playing or a
            // countdown is running, the method returns before playing anything.
            if (!wakeLock.isHeld) wakeLock.acquire()

            // Check to see if it's playing or if a timer is running
            if (audioPlayer.isPlaying()) return
            countDown?.let { if (it.isRunning) return }

            // Runs on the main thread after 100 ms. It re-prepares the current sound, plays it,
            // starts the animations and then releases the wake lock.
            Handler(Looper.getMainLooper()).postDelayed({
                audioPlayer.prepare(bells.currentBellSoundId)
                audioPlayer.play()
                startBellAnimations()
                if (wakeLock.isHeld) wakeLock.release()
            }, 100L)
        }
    }

    private fun prepareUI() {
        rateDialog = RateDialog(this)

        // The bar's range matches the helper's maximum, so progress maps one to one onto a volume
        // level.
        viewVolumeBar.max = audioHelper.getMaxVolumeLevel()
        viewVolumeBar.animateProgress(audioHelper.getVolumeLevel())
        viewVolumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The fromUser guard keeps programmatic animateProgress updates from being written
                // back as a volume change.
                if (fromUser) audioHelper.setVolumeLevel(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        val soundAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bells.bellNames)
        viewSoundSpinner.adapter = soundAdapter
        viewSoundSpinner.setSelection(bells.currentBellPosition)
        viewSoundSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
                // A spinner reports its initial selection too. This equality check turns that
                // report into a no-op, so the preference is not rewritten and the player is not
                // re-prepared.
                if (bells.currentBellName == bells.getBellName(position)) return
                bells.setCurrentBell(position)
                preferences.bellName = bells.currentBellName
                // The old sound is stopped before the new sound id is prepared.
                audioPlayer.stop()
                audioPlayer.prepare(bells.currentBellSoundId)
                stopBellAnimations()
            }
        }

        viewVibrationsSwitch.isChecked = preferences.vibrate
        // The stored setting is applied once here, because the listener below reacts only to later
        // changes.
        audioPlayer.setVibrations(preferences.vibrate)
        viewVibrationsSwitch.setOnCheckedChangeListener( object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                audioPlayer.setVibrations(isChecked)
                preferences.vibrate = isChecked
            }
        })

        viewBell.setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View) {
                // Toggles the bell. Starting it by hand first clears any countdown, so the timer
                // cannot ring it a second time.
                if (audioPlayer.isPlaying()) {
                    stopBellAnimations()
                    audioPlayer.stop()
                } else {
                    stopTimer()
                    startBellAnimations()
                    audioPlayer.play()
                }
            }
        })

        viewTimer.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                val pickerFragment = HmsPickerBuilder().setFragmentManager(supportFragmentManager)
                        .setStyleResId(R.style.BetterPickersDialogFragment)
                pickerFragment.addHmsPickerDialogHandler( object : HmsPickerDialogFragment.HmsPickerDialogHandlerV2 {
                    // isNegative is ignored. Only hours, minutes and seconds are used.
                    override fun onDialogHmsSet(reference: Int, isNegative: Boolean, hours: Int, minutes: Int, seconds: Int) {
                        // This is called after clicking the OK button after selecting a time
                        stopBellAnimations()
                        audioPlayer.stop()
                        // The old countdown is cancelled before a new one is created, so only one
                        // ticks at a time.
                        stopTimer()
                        startTimer(hours, minutes, seconds)
                    }
                })
                pickerFragment.show()
            }
        })
    }

    private fun prepareAdMob() {
        viewBanner.adListener = object : AdListener() {
            // The banner is hidden when loading fails and shown only once an ad loads, so no empty
            // space is left.
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                Log.d("Ads", "Banner Error: $errorCode")
                viewBanner.visibility = View.GONE
            }
            override fun onAdLoaded() {
                super.onAdLoaded()
                viewBanner.visibility = View.VISIBLE
            }
        }
        val adRequest = AdRequest.Builder().build()
        viewBanner.loadAd(adRequest)
    }

    private fun startBellAnimations() {
        viewBell.startAnimation(bellScaleAnimation)
        bellFrameAnimation.start()
    }

    private fun stopBellAnimations() {
        // animation is null if the scale animation was never started.
        viewBell.animation?.let {
            it.cancel()
            it.reset()
        }
        bellFrameAnimation.stop()
        // Frame 0 resets the bell drawable to its resting image.
        bellFrameAnimation.selectDrawable(0)
    }

    private fun stopTimer() {
        viewTimer.text = "00:00:00.000"
        // The field is not cleared here. startTimer replaces it, and onStop nulls it.
        countDown?.cancelCountdown()
    }

    private fun startTimer(hours: Int, minutes: Int, seconds: Int) {
        // Hours, minutes and seconds become milliseconds with a 10 ms tick. For example, 1 h 2 m 3
        // s gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms. The Long literals keep the products
        // from overflowing Int.
        countDown = CountDown((hours*60*60*1000L + minutes*60*1000L + seconds*1000L), 10L)
        countDown?.let { countDown ->
            countDown.startCountdown({ millisUntilFinished ->
                viewTimer.text = millisUntilFinished.toHHMMSSmmm()
            }, {
                // When the countdown finishes, the bell rings and the display resets to zero.
                startBellAnimations()
                audioPlayer.play()
                viewTimer.text = "00:00:00.000"
            })
        }
    }

    private fun prepareAnimations() {
        // This cast requires the bell view's drawable to be an AnimationDrawable. Any other
        // drawable throws ClassCastException.
        bellFrameAnimation = viewBell.drawable as AnimationDrawable
        // The bell scales between 1.0 and 1.05 around its centre. With a 30 ms duration, reverse
        // mode and infinite repeats, each grow-and-shrink cycle takes 60 ms until
        // stopBellAnimations cancels it.
        bellScaleAnimation = ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 30
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
    }
}
