/*
 * Robolectric tests of the countdown timer: MainActivity's picker-driven countdown, its hand-over
 * to TimeBombService when the activity stops, that service's foreground notification and wake
 * locks, and WakefulReceiver restarting a destroyed service. Each test advances the main looper's
 * virtual clock by hand, so scheduled ticks and posted callbacks run at known times. The start,
 * ringing and silent helpers come from MainScreenTest. Started services and activities are read
 * from the application shadow's queues, and each getNext call removes the entry it returns, so a
 * second read sees the next one or null.
 */
package com.cybemex.schoolbell;

import static com.cybemex.schoolbell.MainScreenTest.ringing;
import static com.cybemex.schoolbell.MainScreenTest.silent;
import static com.cybemex.schoolbell.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.codetroopers.betterpickers.hmspicker.HmsPicker;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.cybemex.schoolbell.utils.StringsKt;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The countdown, and TimeBombService that counts on when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to read the service's notification by id after the service has replaced it, which the
     * last foreground notification of the service shadow would not show.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void bellSoundsLastOneSecond() {
        // Every data source gets a 1000 ms duration and no preparation delay, so a ring ends on
        // its own one second of looper time after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static void idleFor(long millis) {
        // Runs every task due within the given span and moves the clock forward; tasks due later
        // stay queued for the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps viewTimer, enters the time in the picker and presses its OK button. */
    private static void setTimer(MainActivity activity, int seconds) {
        activity.findViewById(R.id.viewTimer).performClick();
        // The fragment transaction that shows the picker runs on the looper, so findFragmentByTag
        // would return null without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("hms_dialog");
        assertTrue(picker instanceof HmsPickerDialogFragment);
        ((HmsPicker) picker.getView().findViewById(R.id.hms_picker)).setTime(0, 0, seconds);
        picker.getView().findViewById(R.id.done_button).performClick();
        // Lets the picked value reach the activity and the dialog close before the caller starts
        // counting time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String timer(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.viewTimer)).getText().toString();
    }

    private static String title(Notification notification) {
        // Throws a NullPointerException if the notification carries no title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void pickedTimeCountsDownAndRingsAtZero() throws Exception {
        MainActivity activity = start();
        setTimer(activity, 3);
        // A 3 s timer after 1000 ms has about 2000 ms left; the pattern accepts 1 or 2 whole
        // seconds so a tick that lags a little still passes.
        idleFor(1000);
        assertTrue(timer(activity), timer(activity).matches("00:00:0[12]:\\d{3}"));
        assertTrue(silent(activity));

        // 1000 + 2100 = 3100 ms, 100 ms past the end, which gives the last tick time to fire.
        idleFor(2100);
        assertTrue(ringing(activity));
        // At zero the display uses a dot before the millis, unlike the colon of the running format
        // checked above.
        assertEquals("00:00:00.000", timer(activity));
    }

    @Test
    public void timesShowHoursMinutesSecondsAndMillis() {
        // 3723456 ms = 3600000 (1 h) + 120000 (2 min) + 3000 (3 s) + 456 ms.
        assertEquals("01:02:03:456", StringsKt.toHHMMSSmmm(3723456L));
        // 90000000 ms is 25 hours, so hours do not wrap at 24 and the short form drops the millis.
        assertEquals("25:00:00", StringsKt.toHHMMSS(90000000L));
    }

    @Test
    public void newTimeReplacesTheRunningCountdownAndABellTapCancelsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        setTimer(activity, 3);
        // Had the 3 s countdown kept running it would ring by 4000 ms, so the silence at that
        // point shows the 6 s pick replaced it.
        setTimer(activity, 6);
        idleFor(4000);
        assertTrue(silent(activity));
        // 4000 + 2100 = 6100 ms, just past the 6 s countdown.
        idleFor(2100);
        assertTrue(ringing(activity));

        // This tap stops the ring before a new countdown is picked.
        activity.findViewById(R.id.viewBell).performClick();
        setTimer(activity, 3);
        // A bell tap while counting cancels the countdown and resets the display to zero.
        activity.findViewById(R.id.viewBell).performClick();
        assertEquals("00:00:00.000", timer(activity));
        activity.findViewById(R.id.viewBell).performClick();
        // Five seconds is longer than both the one-second sound and the cancelled 3 s countdown,
        // so neither can still be sounding.
        idleFor(5000);
        assertTrue(silent(activity));

        controller.pause().stop();
        // With no countdown running, leaving the screen starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void leftScreenHandsTheCountdownToTheServiceWhichRingsAtZero() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        setTimer(controller.get(), 3);
        idleFor(1000);
        controller.pause().stop();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TimeBombService.class.getName(), started.getComponent().getClassName());
        // Millis still left when the activity stopped; 0 if the extra is absent, which fails the
        // check below.
        long left = started.getLongExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 0);
        // 3000 ms minus the 1000 ms already counted is at most 2000; the lower bound allows for
        // tick lag.
        assertTrue(String.valueOf(left), left > 1500 && left <= 2000);

        ServiceController<TimeBombService> service = Robolectric.buildService(TimeBombService.class, started);
        // Flags 0 and start id 1, as for the first start of a service.
        service.create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The title shows whole seconds left: left = 1800 gives 1800 / 1000 = 1, so "Fires in
        // 00:00:01".
        assertEquals("Fires in 00:00:0" + left / 1000, title(shown));
        idleFor(1000);
        // Read by id from NotificationManager, which shows the replaced notification after a
        // second of ticks.
        assertEquals("Fires in 00:00:00", title(shadowOf(notifications).getNotification(345)));

        // 1000 + 1500 = 2500 ms since the service started, past the at most 2000 ms it had left.
        idleFor(1500);
        assertNull(shadowOf(notifications).getNotification(345));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Intent bomb = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeBombService.ACTION_TIME_BOMB, bomb.getAction());
        assertEquals(MainActivity.class.getName(), bomb.getComponent().getClassName());
        // assertEquals on the flags demands exactly these two, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, bomb.getFlags());

        // The bomb intent reaches the existing activity through newIntent before it comes back to
        // the front.
        controller.newIntent(bomb).restart().resume();
        // Gives the activity time to start the ring the bomb intent asks for.
        idleFor(200);
        assertTrue(ringing(controller.get()));
    }

    /** Starts TimeBombService as MainActivity does, with three seconds to count. */
    private ServiceController<TimeBombService> countingThreeSeconds() {
        // Goes through the companion's own start path, so the intent carries the extras
        // MainActivity's hand-over would.
        TimeBombService.Companion.startService(app, 3000L);
        Intent started = shadowOf(app).getNextStartedService();
        // Building the service with the captured intent is what brings its extras into
        // onStartCommand.
        return Robolectric.buildService(TimeBombService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void tappingTheNotificationCancelsTheCountdownAndReleasesTheWakeLocks() throws Exception {
        // Sends the restart broadcast directly, so the receiver takes its wake lock and starts the
        // service as after a kill.
        app.sendBroadcast(new Intent(WakefulReceiver.ACTION_WAKEFUL_RESTART)
                .putExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 3000L));
        shadowOf(Looper.getMainLooper()).idle();
        // Must be read before the service is created, since the service's own lock then becomes
        // the latest.
        PowerManager.WakeLock receiverLock = ShadowPowerManager.getLatestWakeLock();
        ServiceController<TimeBombService> service = Robolectric.buildService(
                TimeBombService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        PowerManager.WakeLock serviceLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(receiverLock.isHeld() && serviceLock.isHeld());

        // Fires the notification's PendingIntent as a tap on it would.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        idleFor(100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(receiverLock.isHeld() || serviceLock.isHeld());
        service.destroy();

        // Five seconds is well past the 3000 ms countdown, so a countdown left running would have
        // started the bomb activity by now.
        idleFor(5000);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroying a service that stopped itself starts no restart either, unlike the destroy
        // while counting in the next test.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceDestroyedWhileCountingIsRestartedByWakefulReceiver() throws Exception {
        ServiceController<TimeBombService> counting = countingThreeSeconds();
        idleFor(1000);
        // Destroyed with about 2000 ms still left to count.
        counting.destroy();
        // Runs the work the destroy posts, which sends the restart through WakefulReceiver.
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull(restart);
        // Marks a start that came through the receiver, unlike the direct start in
        // countingThreeSeconds.
        assertTrue(restart.getBooleanExtra(TimeBombService.EXTRAS_FROM_WAKEFUL_RECEIVER, false));
        long left = restart.getLongExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 0);
        // The restart carries what was left, not the original 3000 ms.
        assertTrue(String.valueOf(left), left > 1500 && left <= 2000);
        PowerManager.WakeLock receiverLock = ShadowPowerManager.getLatestWakeLock();
        // The receiver's lock stays held across the hand-over until the restarted service fires.
        assertTrue(receiverLock.isHeld());

        // Start id 2, as for a second start of the service.
        Robolectric.buildService(TimeBombService.class, restart).create().startCommand(0, 2);
        // 2500 ms covers the at most 2000 ms left.
        idleFor(2500);
        assertFalse(receiverLock.isHeld());
        assertEquals(TimeBombService.ACTION_TIME_BOMB, shadowOf(app).getNextStartedActivity().getAction());
    }
}
