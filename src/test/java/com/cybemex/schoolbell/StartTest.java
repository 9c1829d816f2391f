/*
 * Tests the launch path from the manifest's launcher entry, which is SplashActivity.
 * InterstitialAd.loadAd always posts its failure on the main looper, so an idle lets the splash
 * hear it, start MainActivity and finish. The intent it starts then builds a MainActivity whose
 * bell, timer and action bar are checked. A second test presses back during the splash, then
 * checks that nothing is started later.
 */
package com.cybemex.schoolbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does: the splash gives way to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainActivityOnceTheInterstitialFails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the class from the manifest's launch intent, so the test follows whatever
        // activity the launcher opens.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(SplashActivity.class, splash.getClass());

        // Delivers the interstitial's posted load failure to the splash.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built with the very intent the splash started, as the system would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(((ImageView) main.findViewById(R.id.viewBell)).getDrawable() instanceof AnimationDrawable);
        // Before any countdown the timer shows zero in its dot form.
        assertEquals("00:00:00.000", ((TextView) main.findViewById(R.id.viewTimer)).getText().toString());
        assertNotNull(main.getSupportActionBar());
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        // Only created, never resumed, so back comes during the splash's wait.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.get().onBackPressed();
        splash.destroy();

        // Runs anything the splash queued within the next five seconds, so a start it scheduled
        // before back would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
