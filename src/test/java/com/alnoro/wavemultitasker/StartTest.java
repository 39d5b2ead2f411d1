/*
 * Exercises the launcher activity and the boot-completed broadcast under Robolectric. Each test
 * first writes preferences to pick a case: a background launch, launch on boot, or an install time
 * inside or past the trial. It then takes the service from Host.service() before the start runs,
 * so it can check afterwards whether that same instance was set up.
 */
package com.alnoro.wavemultitasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * This is one day in milliseconds (24 × 60 × 60 × 1000); the tests subtract 2 * DAY to put
     * install_time two days back, which they expect to be past the trial.
     */
    private static final long DAY = 86400000L;

    /**
     * Builds and fully starts MainActivity, then calls Host.idle() before the caller asserts
     * anything.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * Delivers the boot-completed broadcast through the application context, then idles before the
     * caller checks the outcome.
     */
    private void boot() {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
    }

    @Test
    public void theLauncherSetsUpTheServiceAndOpensTheMainUI() {
        ProximityControl service = Host.service();
        MainActivity activity = launch();
        assertTrue(service.isRunning());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent ui = Host.nextStarted();
        assertEquals(UIActivity.class.getName(), ui.getComponent().getClassName());
        assertTrue(ui.hasExtra("com.AlnoRo.WaveMultiTasker.isPro"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLauncherInTheBackgroundOpensNoUI() {
        // With launchBackground on and notifyMode off, the service must still start and be set up,
        // but no activity intent may follow.
        Host.prefs().edit().putBoolean("launchBackground", true).putBoolean("notifyMode", false).commit();
        ProximityControl service = Host.service();
        launch();
        assertTrue(service.isRunning());
        assertEquals(ProximityControl.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertNull(Host.nextStarted());
    }

    @Test
    public void afterTheTrialTheLauncherOnlyShowsThePurchaseDialog() {
        // With an install time two days back, the launcher must show only the purchase dialog and
        // leave the service alone.
        Host.prefs().edit().putLong("install_time", System.currentTimeMillis() - 2 * DAY).commit();
        ProximityControl service = Host.service();
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trial Period Expired", shadowOf(dialog).getTitle().toString());
        assertEquals("Play Store", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(service.isRunning());
        // An empty list of bound connections shows the launcher never even bound to the service,
        // not just that it left it unstarted.
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
        assertNull(Host.nextStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bootWithinTheTrialStartsAndSetsUpTheService() {
        Host.prefs().edit().putBoolean("launchOnBoot", true)
                .putLong("install_time", System.currentTimeMillis()).commit();
        ProximityControl service = Host.service();
        boot();
        assertEquals(ProximityControl.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(service.isRunning());
    }

    @Test
    public void bootStartsNothingWithoutLaunchOnBootOrAfterTheTrial() {
        // In the first pass launchOnBoot is unset and the trial is over, so boot must start
        // nothing.
        Host.prefs().edit().putLong("install_time", System.currentTimeMillis() - 2 * DAY).commit();
        ProximityControl service = Host.service();
        boot();
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // The second pass turns launchOnBoot on while the trial stays expired. Nothing may start,
        // launchOnBoot must be written back as false, and an expiry toast must show. The flag is
        // read with a default of true, so a missing key fails.
        Host.prefs().edit().putBoolean("launchOnBoot", true).commit();
        boot();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertFalse(service.isRunning());
        assertFalse(Host.prefs().getBoolean("launchOnBoot", true));
        assertEquals("Wave MultiTasker Trial Expired", ShadowToast.getTextOfLatestToast());
    }
}
