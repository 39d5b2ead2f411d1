/*
 * Robolectric tests for InfoActivity: the version text and full-version panel it shows, the store
 * and chooser intents its buttons start, and that closing it releases its binding to the service.
 */
package com.alnoro.wavemultitasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsTheVersionAndOpensTheStoreAndChoosers() {
        Host.service();
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        Host.idle();
        assertEquals("Version 1.18", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fullversion).getVisibility());

        // The rate button and the img_4 view both open the app's store page with ACTION_VIEW;
        // nextStarted consumes each intent before the next click.
        for (int id : new int[] { R.id.ButtonRate, R.id.img_4 }) {
            activity.findViewById(id).performClick();
            Intent store = Host.nextStarted();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.AlnoRo.WaveMultiTasker", store.getDataString());
        }
        // Feedback and share go through a chooser instead of a fixed target.
        for (int id : new int[] { R.id.ButtonFBack, R.id.ButtonShare }) {
            activity.findViewById(id).performClick();
            assertEquals(Intent.ACTION_CHOOSER, Host.nextStarted().getAction());
        }
    }

    @Test
    public void closingReleasesTheBinding() {
        Host.service();
        // Unbinding must happen somewhere in the pause, stop and destroy steps for the connection
        // list to be empty at the end.
        Robolectric.buildActivity(InfoActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
    }
}
