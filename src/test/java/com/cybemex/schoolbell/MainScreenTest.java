/*
 * Robolectric tests of MainActivity's bell screen: tapping rings and silences, the chosen sound
 * and the vibration switch persist to the next launch, the volume bar and volume keys follow the
 * music stream, and the menu and banner behave. The static helpers here are shared with
 * CountdownTest. ringing needs the player playing, the frame animation running and the scale
 * animation active all at once, and silent needs all three off, so a half-stopped state matches
 * neither. The media info provider set before each test makes every sound last one second.
 */
package com.cybemex.schoolbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.cybemex.schoolbell.audio.AudioPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

/** The main screen's jobs: ring, choose the bell, vibration, volume, privacy policy, banner. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

    @Before
    public void bellSoundsLastOneSecond() {
        // Every data source gets a 1000 ms duration and no preparation delay, so a ring ends by
        // itself after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, such as the banner's ad load failure, which AdView.loadAd
        // posts on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The player that AudioPlayer holds, to tell which sound it plays. */
    static MediaPlayer player(MainActivity activity) throws ReflectiveOperationException {
        // Reads the private field by name, so renaming it makes this throw NoSuchFieldException.
        Field field = AudioPlayer.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        // The $main suffix is the name Kotlin gives the getter of an internal property when called
        // from Java.
        return (MediaPlayer) field.get(activity.getAudioPlayer$main());
    }

    /** The scale animation runs from its start until cancel() moves its start time away. */
    static boolean scaling(MainActivity activity) {
        Animation animation = activity.findViewById(R.id.viewBell).getAnimation();
        // null means no animation was ever set, and hasEnded() covers one that ran to its end.
        return animation != null && animation.getStartTime() != Long.MIN_VALUE && !animation.hasEnded();
    }

    static boolean ringing(MainActivity activity) throws ReflectiveOperationException {
        return player(activity).isPlaying() && activity.getBellFrameAnimation().isRunning() && scaling(activity);
    }

    static boolean silent(MainActivity activity) throws ReflectiveOperationException {
        return !player(activity).isPlaying() && !activity.getBellFrameAnimation().isRunning() && !scaling(activity);
    }

    @Test
    public void tapRingsTheBellAndTapAgainStopsIt() throws Exception {
        MainActivity activity = start();
        View bell = activity.findViewById(R.id.viewBell);

        bell.performClick();
        assertTrue(ringing(activity));
        // With no sound chosen yet, the first sound plays.
        assertEquals(R.raw.school_1_cut, shadowOf(player(activity)).getSourceResId());
        assertTrue(vibrator.isVibrating());
        // No delay, 200 ms on, 100 ms off.
        assertArrayEquals(new long[] {0, 200, 100}, vibrator.getPattern());
        // A repeat index of 0 loops the pattern from its start until the vibration is cancelled.
        assertEquals(0, vibrator.getRepeat());

        bell.performClick();
        assertTrue(silent(activity));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void releasingThePlayerWhileItRingsStopsTheVibration() {
        MainActivity activity = start();
        activity.findViewById(R.id.viewBell).performClick();
        assertTrue(vibrator.isVibrating());

        // Releasing the player must also cancel the vibration, which is not tied to the sound
        // itself.
        activity.getAudioPlayer$main().release();
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void animationsStopWhenTheSoundEnds() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.viewBell).performClick();

        // Twice the one-second sound, so the completion callback has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(silent(activity));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void chosenBellRingsAndIsCurrentAtTheNextStart() throws Exception {
        MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.viewSoundSpinner)).setSelection(1);
        // The spinner delivers its selection through the looper, so the new sound is set only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.raw.school_2_cut, shadowOf(player(activity)).getSourceResId());

        // A new activity instance reads the stored choice back, as on the next launch.
        MainActivity next = start();
        assertEquals("School Bell 2",
                ((Spinner) next.findViewById(R.id.viewSoundSpinner)).getSelectedItem());
        next.findViewById(R.id.viewBell).performClick();
        assertTrue(ringing(next));
        assertEquals(R.raw.school_2_cut, shadowOf(player(next)).getSourceResId());
    }

    @Test
    public void vibrationSwitchedOffStaysOffAtTheNextStart() throws Exception {
        MainActivity activity = start();
        Switch vibration = activity.findViewById(R.id.viewVibrationsSwitch);
        assertTrue(vibration.isChecked());
        // performClick toggles the switch, so this turns vibration off.
        vibration.performClick();
        activity.findViewById(R.id.viewBell).performClick();
        assertTrue(ringing(activity));
        assertFalse(vibrator.isVibrating());
        activity.findViewById(R.id.viewBell).performClick();

        MainActivity next = start();
        assertFalse(((Switch) next.findViewById(R.id.viewVibrationsSwitch)).isChecked());
        next.findViewById(R.id.viewBell).performClick();
        assertTrue(ringing(next));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void volumeBarAndKeysFollowTheMusicStream() {
        shadowOf(audio).setStreamMaxVolume(16); // AudioHelper's 8 steps are 2 levels each
        // Set before start() so the bar reads 5 when the activity builds it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = start();
        SeekBar bar = activity.findViewById(R.id.viewVolumeBar);
        assertEquals(16, bar.getMax());
        assertEquals(5, bar.getProgress());

        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15, true);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 15 + 2 = 17 is clamped to the maximum of 16.
        assertTrue(pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertVolume(activity, 16);
        // Already at 16, the key is still consumed and the volume stays put.
        assertTrue(pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertVolume(activity, 16);
        // 16 - 2 = 14.
        assertTrue(pressKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertVolume(activity, 14);
        assertTrue(pressKey(activity, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertVolume(activity, 0);
        // At 0 a step down stays at 0, and a second mute does not restore the old volume.
        assertTrue(pressKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(pressKey(activity, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertVolume(activity, 0);
    }

    private static boolean pressKey(MainActivity activity, int keyCode) {
        // true means the activity handled the key itself.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void assertVolume(MainActivity activity, int volume) {
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Checks the bar too, so key presses must move it along with the stream.
        assertEquals(volume, ((SeekBar) activity.findViewById(R.id.viewVolumeBar)).getProgress());
    }

    @Test
    public void privacyPolicyMenuItemOpensThePolicy() {
        MainActivity activity = start();
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://schoolbell.example/school-bell-privacy-policy", intent.getDataString());
    }

    @Test
    public void bannerHidesWhenNoAdLoads() {
        MainActivity activity = start();
        // AdView.loadAd always posts a failure, and start() idles the looper, so the failure has
        // been delivered before the visibility is read.
        assertEquals(View.GONE, activity.findViewById(R.id.viewBanner).getVisibility());
    }
}
