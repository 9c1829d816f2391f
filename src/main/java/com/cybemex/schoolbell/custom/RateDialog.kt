/*
 * Decides when to ask the user to rate the app and stores the answer in a private preferences
 * file. The companion's with counts app starts, and while the stored state is LATER it also counts
 * starts since that choice. The show method reads those counters and the stored state, and opens
 * the dialog only when a network is connected, the state is INITIAL or LATER, and the thresholds
 * are met. Inside the dialog, onCreate builds Views, which wires the stars and buttons. Tapping a
 * star swaps the initial buttons for a positive or negative set, and each button saves a new state
 * and dismisses; some then open the store page or an email chooser.
 */
package com.cybemex.schoolbell.custom

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatDelegate
import android.support.v7.app.AppCompatDialog
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.cybemex.schoolbell.R

class RateDialog : AppCompatDialog {

    companion object {

        private val PREFERENCES_NAME = "rate_dialog"

        private val KEY_STATE = "state"

        private val KEY_APP_STARTS = "app_starts"

        private val KEY_STARTS_AFTER_LATER = "starts_after_later"

        private val MIN_POSITIVE_RATING = 4

        /**
         * Each call counts as one app start. It commits synchronously, so the counters are on disk
         * before show reads them through the dialog's own preferences handle. The after-later
         * counter grows only while the stored state is LATER, and it is reset to zero each time
         * LATER is chosen.
         */
        fun with(context: Context) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
            val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val preferencesEditor = preferences.edit()

            val appStarts = preferences.getLong(KEY_APP_STARTS, 0L)
            preferencesEditor.putLong(KEY_APP_STARTS, appStarts + 1)

            val stateName = preferences.getString(KEY_STATE, State.INITIAL.name)
            // A missing key falls back to INITIAL. Any stored text that is not a State name makes
            // valueOf throw.
            val state = State.valueOf(stateName!!)

            if (state == State.LATER) {
                val startsAfterLater = preferences.getLong(KEY_STARTS_AFTER_LATER, 0L)
                preferencesEditor.putLong(KEY_STARTS_AFTER_LATER, startsAfterLater + 1)
            }

            preferencesEditor.commit()
        }
    }

    /**
     * Opened in init from the constructor context. The single editor is reused by every save, and
     * each save commits at once.
     */
    private lateinit var preferences: SharedPreferences

    private lateinit var preferencesEditor: SharedPreferences.Editor

    private var state: State = State.INITIAL

    /**
     * Built once in onCreate after setContentView, because findViewById searches only the inflated
     * dialog_rate layout. Missing stars are skipped, but the six button views are dereferenced
     * with !!, so the layout must contain each of those ids.
     */
    private inner class Views {
        internal var stars = arrayOfNulls<ImageView>(5)

        // Buttons
        internal var initialButtons: LinearLayout? = null
        internal var positiveButtons: LinearLayout? = null
        internal var negativeButtons: LinearLayout? = null

        internal var initMaybeLater: TextView? = null
        internal var initDoNotShowAgain: TextView? = null

        internal var positiveRateNow: TextView? = null
        internal var positiveRateLater: TextView? = null

        internal var negativeSendFeedback: TextView? = null
        internal var negativeCancel: TextView? = null

        init {
            stars[0] = findViewById(R.id.dialog_rate_star1)
            stars[1] = findViewById(R.id.dialog_rate_star2)
            stars[2] = findViewById(R.id.dialog_rate_star3)
            stars[3] = findViewById(R.id.dialog_rate_star4)
            stars[4] = findViewById(R.id.dialog_rate_star5)

            initialButtons = findViewById(R.id.dialog_rate_initialStateButtons)
            positiveButtons = findViewById(R.id.dialog_rate_positiveRatingButtons)
            negativeButtons = findViewById(R.id.dialog_rate_negativeRatingButtons)

            for (i in stars.indices) {
                if (stars[i] != null) {
                    stars[i]!!.setOnClickListener { onStarClick(i) }
                }
            }

            initMaybeLater = findViewById(R.id.dialog_rate_initMaybeLater)
            initDoNotShowAgain = findViewById(R.id.dialog_rate_initDontShowAgain)

            positiveRateNow = findViewById(R.id.dialog_rate_positiveRateNow)
            positiveRateLater = findViewById(R.id.dialog_rate_positiveMaybeLater)

            negativeSendFeedback = findViewById(R.id.dialog_rate_negativeSendFeedback)
            negativeCancel = findViewById(R.id.dialog_rate_negativeCancel)

            initMaybeLater!!.setOnClickListener { onMaybeLaterClick() }
            initDoNotShowAgain!!.setOnClickListener { onDoNotShowAgainClick() }
            negativeCancel!!.setOnClickListener { onNegativeCancelClick() }
            negativeSendFeedback!!.setOnClickListener { onNegativeSendFeedbackClick() }
            positiveRateLater!!.setOnClickListener { onPositiveMaybeLaterClick() }
            positiveRateNow!!.setOnClickListener { onPositiveRateNowClick() }
        }

        /**
         * The getter loads a new drawable on every read rather than caching one.
         */
        internal val selectedRateDrawable: Drawable
            get() = context.resources.getDrawable(R.drawable.ic_star_black_24dp)

        internal val notSelectedRateDrawable: Drawable
            get() = context.resources.getDrawable(R.drawable.ic_star_border_black_24dp)

        /**
         * Fills stars up to and including the tapped one and empties the rest. For example,
         * starIndex 2 fills stars 0 to 2 and empties 3 and 4.
         */
        internal fun onStarClick(starIndex: Int) {
            for (i in stars.indices) {
                if (i <= starIndex) {
                    if (stars[i] != null) {
                        stars[i]!!.setImageDrawable(selectedRateDrawable)
                    }
                } else {
                    if (stars[i] != null) {
                        stars[i]!!.setImageDrawable(notSelectedRateDrawable)
                    }
                }

                // The rating is starIndex + 1. Index 3 gives 4, which reaches MIN_POSITIVE_RATING
                // and shows the positive buttons; index 2 gives 3 and shows the negative ones. A
                // star tap leaves state at INITIAL.
                if (starIndex + 1 >= MIN_POSITIVE_RATING) {
                    showPositiveButtons()
                } else {
                    showNegativeButtons()
                }
            }
        }

        internal fun showPositiveButtons() {
            initialButtons!!.visibility = View.GONE
            negativeButtons!!.visibility = View.GONE
            positiveButtons!!.visibility = View.VISIBLE
        }

        internal fun showNegativeButtons() {
            initialButtons!!.visibility = View.GONE
            positiveButtons!!.visibility = View.GONE
            negativeButtons!!.visibility = View.VISIBLE
        }
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        init(context)
    }

    private fun init(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferencesEditor = preferences.edit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rate)

        Views()

        // A back press or an outside tap dismisses with state still INITIAL, even after a star was
        // tapped, and is saved as Maybe later. Every button sets a new state before it calls
        // dismiss, so this listener does not override it.
        setOnDismissListener { _ ->
            if (state == State.INITIAL) {
                onMaybeLaterClick()
            }
        }
    }

    /**
     * The checks run from cheapest to most specific. Example: state LATER, 7 app starts and 2
     * starts after later gives 2 < 3, so nothing is shown; after one more with call the count
     * reaches 3 and the dialog opens.
     */
    override fun show() {
        // If no internet access --> Do not show dialog
        if (!isOnline) return

        // If no specific conditions are met --> Do not show dialog
        state = readLastState()
        if (state == State.DO_NOT_SHOW || state == State.RATED) return

        // If not enough app starts --> Do not show dialog
        if (readAppStarts() < minAppStartsToShow) return

        // If not enough app-starts after clicked on "Maybe later" --> Do not show dialog
        if (state == State.LATER) {
            if (readAppStartsAfterLater() < minAppStartsAfterLater) return
        }

        // In other cases --> Show dialog
        super.show()
    }

    private fun onMaybeLaterClick() {
        state = State.LATER
        saveState()
        // Resetting the counter makes the LATER wait count only the starts made after this choice.
        saveStartsAfterLater(0)
        dismiss()
    }

    private fun onDoNotShowAgainClick() {
        state = State.DO_NOT_SHOW
        saveState()
        dismiss()
    }

    private fun onNegativeCancelClick() {
        state = State.DO_NOT_SHOW
        saveState()
        dismiss()
    }

    private fun onNegativeSendFeedbackClick() {
        state = State.DO_NOT_SHOW
        saveState()
        dismiss()
        // The state is committed before the launch, so DO_NOT_SHOW holds even if no email app can
        // be started.
        openEmailApp()
    }

    private fun onPositiveMaybeLaterClick() {
        state = State.LATER
        saveState()
        saveStartsAfterLater(0)
        dismiss()
    }

    private fun onPositiveRateNowClick() {
        state = State.RATED
        saveState()
        dismiss()
        openGooglePlayAppPage()
    }

    /**
     * Reads through a fresh handle on the same file and mode instead of the field. The same
     * valueOf rule applies as in with.
     */
    private fun readLastState(): State {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val stateName = preferences.getString(KEY_STATE, State.INITIAL.name)
        return State.valueOf(stateName!!)
    }

    private fun readAppStarts(): Long {
        return preferences.getLong(KEY_APP_STARTS, 0L)
    }

    private fun readAppStartsAfterLater(): Long {
        return preferences.getLong(KEY_STARTS_AFTER_LATER, 0L)
    }

    private fun saveState() {
        preferencesEditor.putString(KEY_STATE, state.name)
        preferencesEditor.commit()
    }

    private fun saveStartsAfterLater(numberOfStarts: Long) {
        preferencesEditor.putLong(KEY_STARTS_AFTER_LATER, numberOfStarts)
        preferencesEditor.commit()
    }

    private fun openEmailApp() {
        val sendTo = "feedback@mail.example"
        val title = "School Bell Feedback"

        val intent = Intent(Intent.ACTION_VIEW)
        // The recipient and subject are embedded directly in the mailto URI.
        intent.data = Uri.parse("mailto:$sendTo?subject=$title")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // If no activity can handle the chooser, the exception is caught and a thanks toast is
        // shown instead.
        try {
            context.startActivity(Intent.createChooser(intent, context.resources.getString(R.string.rate_dialog_send_feedback_by_email)))
        } catch (e: Exception) {
            showToastShort(R.string.rate_dialog_thanks_for_feedback)
        }

    }

    private fun openGooglePlayAppPage() {
        val applicationId = "com.cybemex.schoolbell"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$applicationId"))
        // NEW_TASK is needed because the dialog's context is not guaranteed to be an Activity. The
        // other flags reuse or clear an existing store task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // If no app handles the market URI, the exception is caught and a thanks toast replaces
        // the store page, while RATED stays saved.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            showToastShort(R.string.rate_dialog_thanks_for_rating)
        }

    }

    private fun showToastShort(textResource: Int) {
        Toast.makeText(context, context.resources.getString(textResource), Toast.LENGTH_SHORT).show()
    }

    /**
     * INITIAL is the default when nothing is stored. DO_NOT_SHOW and RATED make show return early
     * forever, and LATER waits for minAppStartsAfterLater more starts.
     */
    private enum class State {
        INITIAL,
        LATER,
        DO_NOT_SHOW,
        RATED
    }

    /**
     * The with call must have run at least this many times in total before the dialog can open.
     */
    private val minAppStartsToShow = 4

    /**
     * Extra starts required after Maybe later. This check applies on top of the total-start
     * threshold.
     */
    private val minAppStartsAfterLater = 3

    /**
     * A null activeNetworkInfo means there is no active network, so the dialog is treated as
     * offline and not shown.
     */
    val isOnline: Boolean
        get() {
            val cm = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = cm.activeNetworkInfo
            return netInfo != null && netInfo.isConnected
        }
}
