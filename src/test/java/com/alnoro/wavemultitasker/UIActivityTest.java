/*
 * Exercises UIActivity against the service from Host.service(). It covers the sensor toggle, the
 * help and settings buttons, and the change log. The change log shows on each open until a double
 * back press saves the version code and stops the service.
 */
package com.alnoro.wavemultitasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UIActivityTest {

    /**
     * Builds and fully starts UIActivity, then idles, so the running service and the change log
     * dialog are in place when the test looks.
     */
    private UIActivity open() {
        UIActivity activity = Robolectric.buildActivity(UIActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    @Test
    public void controlsOpenTheirScreensAndTheToggleTurnsTheSensorOffAndOn() {
        ProximityControl service = Host.service();
        UIActivity activity = open();
        assertTrue(service.isRunning());

        // Each click flips the service's sensor flag and swaps the background between the enabled
        // and disabled icon, so two clicks restore the start state.
        View toggle = activity.findViewById(R.id.button_toggle);
        toggle.performClick();
        assertFalse(service.getSensor_on());
        assertEquals(R.drawable.icon_300_dis, shadowOf(toggle.getBackground()).getCreatedFromResId());
        toggle.performClick();
        assertTrue(service.getSensor_on());
        assertEquals(R.drawable.icon_300, shadowOf(toggle.getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.button_help).performClick();
        assertEquals(InfoActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void changeLogShowsUntilTheVersionIsSavedOnExit() {
        ProximityControl service = Host.service();
        UIActivity activity = open();
        AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's New:", shadowOf(changeLog).getTitle().toString());

        // The first back press only shows a hint toast and keeps the activity open; a second press
        // is needed to exit.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.BackHint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Exiting must store versionCode 7, read with a default of 0 so a missing key fails, and
        // must stop the service.
        assertEquals(7, Host.prefs().getInt("versionCode", 0));
        assertFalse(service.isRunning());

        // Clearing recorded dialogs before reopening means a null latest dialog proves the change
        // log was not shown again.
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
