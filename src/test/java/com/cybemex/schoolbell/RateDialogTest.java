/*
 * Tests of RateDialog: when MainActivity shows it on resume, given the counted starts, the network
 * and the stored state; how the stars switch the button groups; what each button stores and opens;
 * and the DrawableTextView buttons inside it. All state lives in the "rate_dialog" preferences
 * under app_starts, state and starts_after_later. shownAfterStarts tops the count up to a total
 * and launches a new MainActivity, returning the dialog only if one is on screen. freshDialog
 * clears the preferences first, so each use starts from zero starts and no stored state.
 */
package com.cybemex.schoolbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybemex.schoolbell.custom.DrawableTextView;
import com.cybemex.schoolbell.custom.RateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rating prompt that MainActivity shows on resume, and the DrawableTextView buttons in it. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE);

    /** Counts starts as App.onCreate does up to the given total, then opens MainActivity. */
    private Dialog shownAfterStarts(long total) {
        // Starts from the stored count, so repeated calls add only the difference: stored 3 with
        // total 4 makes one call, and a total at or below the stored count makes none.
        for (long i = preferences.getLong("app_starts", 0); i < total; i++) RateDialog.Companion.with(app);
        MainScreenTest.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever made and when the latest one is not on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A dialog shown afresh: the stored state and counts start again from nothing. */
    private Dialog freshDialog() {
        // commit() writes at once, so the count read next is already 0.
        preferences.edit().clear().commit();
        // From a cleared count this makes four counted starts, the number at which the dialog
        // shows.
        return shownAfterStarts(4);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private void assertStored(String state, long startsAfterLater) {
        assertEquals(state, preferences.getString("state", null));
        // Defaults of null and -1 tell an absent key apart from a stored value such as 0.
        assertEquals(startsAfterLater, preferences.getLong("starts_after_later", -1));
    }

    @Test
    public void showsOnResumeAfterFourStartsWhenOnline() {
        // Three starts are one too few.
        assertNull(shownAfterStarts(3));
        // Adds just one start, making four.
        assertNotNull(shownAfterStarts(4));
    }

    @Test
    public void showRulesFollowConnectionAndStoredState() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the test makes the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(shownAfterStarts(4));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The count is already 4, so no start is added; only the restored connection decides the
        // result.
        assertNotNull(shownAfterStarts(4));

        click(freshDialog(), R.id.dialog_rate_initDontShowAgain);
        // Don't show again keeps it hidden even at ten starts.
        assertNull(shownAfterStarts(10));

        Dialog dialog = freshDialog();
        // Rating five stars then rating now stores RATED, which also keeps it hidden.
        click(dialog, R.id.dialog_rate_star5);
        click(dialog, R.id.dialog_rate_positiveRateNow);
        assertNull(shownAfterStarts(10));

        click(freshDialog(), R.id.dialog_rate_initMaybeLater);
        // With app_starts at 4 when Later was pressed, five and six stay hidden and seven shows
        // it, on the third counted start afterwards.
        assertNull(shownAfterStarts(5));
        assertNull(shownAfterStarts(6));
        assertNotNull(shownAfterStarts(7));
    }

    @Test
    public void starsFillUpToTheTappedOneAndChooseTheButtons() {
        Dialog dialog = freshDialog();
        int[] stars = {R.id.dialog_rate_star1, R.id.dialog_rate_star2, R.id.dialog_rate_star3,
                R.id.dialog_rate_star4, R.id.dialog_rate_star5};
        for (int tapped = 0; tapped < 5; tapped++) {
            // tapped is a 0-based index, so this gives a rating of tapped + 1 stars.
            click(dialog, stars[tapped]);
            for (int i = 0; i < 5; i++) {
                Drawable star = ((ImageView) dialog.findViewById(stars[i])).getDrawable();
                // Trace for tapped = 2: stars 0 to 2 are filled and 3 and 4 are empty.
                assertEquals(i <= tapped ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp,
                        shadowOf(star).getCreatedFromResId());
            }
            // Four or five stars count as positive; one to three show the negative buttons.
            boolean positive = tapped + 1 >= 4;
            // The initial buttons are hidden after any star tap.
            assertEquals(View.GONE, dialog.findViewById(R.id.dialog_rate_initialStateButtons).getVisibility());
            assertEquals(positive ? View.VISIBLE : View.GONE,
                    dialog.findViewById(R.id.dialog_rate_positiveRatingButtons).getVisibility());
            assertEquals(positive ? View.GONE : View.VISIBLE,
                    dialog.findViewById(R.id.dialog_rate_negativeRatingButtons).getVisibility());
        }
    }

    @Test
    public void buttonsStoreTheirStateAndOpenTheirLinks() {
        Dialog dialog = freshDialog();
        click(dialog, R.id.dialog_rate_star4);
        click(dialog, R.id.dialog_rate_positiveRateNow);
        // Rate now also closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("RATED", preferences.getString("state", null));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cybemex.schoolbell", store.getDataString());

        dialog = freshDialog();
        click(dialog, R.id.dialog_rate_star2);
        click(dialog, R.id.dialog_rate_negativeSendFeedback);
        assertEquals("DO_NOT_SHOW", preferences.getString("state", null));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the e-mail intent it offers in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getData().getScheme());

        dialog = freshDialog();
        click(dialog, R.id.dialog_rate_star1);
        click(dialog, R.id.dialog_rate_negativeCancel);
        assertEquals("DO_NOT_SHOW", preferences.getString("state", null));

        click(freshDialog(), R.id.dialog_rate_initDontShowAgain);
        assertEquals("DO_NOT_SHOW", preferences.getString("state", null));

        dialog = freshDialog();
        // Set to 9 so the check below can tell that Later reset it to 0 rather than leaving it
        // alone.
        preferences.edit().putLong("starts_after_later", 9).commit();
        click(dialog, R.id.dialog_rate_initMaybeLater);
        assertStored("LATER", 0);

        dialog = freshDialog();
        preferences.edit().putLong("starts_after_later", 9).commit();
        click(dialog, R.id.dialog_rate_star5);
        // The Later button of the positive group stores the same as the initial one.
        click(dialog, R.id.dialog_rate_positiveMaybeLater);
        assertStored("LATER", 0);

        freshDialog().cancel();
        // Dialog.cancel() sends its cancel message through the looper, so the listener runs only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertStored("LATER", 0);
    }

    @Test
    public void toastThanksTheUserWhereNoAppTakesTheLink() {
        // Makes startActivity throw ActivityNotFoundException when no activity resolves the
        // intent, as on a device with no store or mail app.
        shadowOf(app).checkActivities(true);
        Dialog dialog = freshDialog();
        click(dialog, R.id.dialog_rate_star5);
        click(dialog, R.id.dialog_rate_positiveRateNow);
        assertEquals(app.getString(R.string.rate_dialog_thanks_for_rating), ShadowToast.getTextOfLatestToast());
        // The state is stored even though no app opened the link.
        assertEquals("RATED", preferences.getString("state", null));

        dialog = freshDialog();
        click(dialog, R.id.dialog_rate_star1);
        click(dialog, R.id.dialog_rate_negativeSendFeedback);
        // Sending feedback with no mail app shows its own thanks.
        assertEquals(app.getString(R.string.rate_dialog_thanks_for_feedback), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawableTextViewTakesItsLeftDrawableFromTheAttributes() {
        TextView rateNow = freshDialog().findViewById(R.id.dialog_rate_positiveRateNow);
        assertEquals(DrawableTextView.class, rateNow.getClass());
        Drawable[] sides = rateNow.getCompoundDrawables(); // left, top, right, bottom
        // Only the start side comes from the attributes; the other three are left unset.
        assertEquals(R.drawable.ic_star_black_24dp, shadowOf(sides[0]).getCreatedFromResId());
        assertNull(sides[1]);
        assertNull(sides[2]);
        assertNull(sides[3]);
    }
}
