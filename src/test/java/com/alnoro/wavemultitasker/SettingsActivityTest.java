/*
 * Robolectric tests for SettingsActivity: each checkbox shows its saved value, and a click both
 * saves the flipped value and passes it to the bound service. The favourites buttons either clear
 * the list or open the selector, and closing the activity releases its binding.
 */
package com.alnoro.wavemultitasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * BOXES and KEYS are parallel: the checkbox at each position saves the preference key at the
     * same position.
     */
    private static final int[] BOXES = { R.id.cbNotifyMode, R.id.cbCycle, R.id.cbLaunchBackground,
            R.id.cbLaunchOnBoot, R.id.cbVoiceSearch, R.id.cbFavoritesHover, R.id.cbFavoritesCycle };
    private static final String[] KEYS = { "notifyMode", "useCycle", "launchBackground",
            "launchOnBoot", "showVoiceSearch", "favoritesHover", "favoritesCycle" };

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    private static boolean[] serviceSettings(ProximityControl service) {
        // launchBackground and launchOnBoot have no field in the service, so their slots hold
        // false and are never compared.
        return new boolean[] { service.notifyMode, service.useCycle, false, false,
                service.showVoiceSearch, service.favoritesHover, service.favoritesCycle };
    }

    @Test
    public void checkboxesShowTheSavedValuesAndAClickSavesAndHandsItOn() {
        // For the five service settings, these saved values are the opposite of the defaults
        // setup() uses, so a box that read the wrong key would show a mismatch.
        boolean[] saved = { false, false, true, true, false, true, true };
        for (int i = 0; i < KEYS.length; i++)
            Host.prefs().edit().putBoolean(KEYS[i], saved[i]).commit();
        ProximityControl service = Host.service();
        // setup() must run after the preferences are written, since it reads them only once.
        service.setup();
        SettingsActivity activity = open();

        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = (CheckBox) activity.findViewById(BOXES[i]);
            assertEquals(KEYS[i], saved[i], box.isChecked());
            box.performClick();
            assertEquals(KEYS[i], !saved[i], Host.prefs().getBoolean(KEYS[i], saved[i]));
            // Indices 2 and 3 are the two settings with no service field.
            if (i != 2 && i != 3)
                assertEquals(KEYS[i], !saved[i], serviceSettings(service)[i]);
        }
        // The notifyMode click turned that setting from false to true, which starts the foreground
        // notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void clearEmptiesTheFavouritesAndChooseOpensTheSelector() throws Exception {
        ProximityControl service = Host.service();
        service.setup();
        App app = new App();
        app.setPackageName("com.example.alpha");
        app.setTitle("Alpha");
        ArrayList<App> favorites = new ArrayList<App>();
        favorites.add(app);
        service.setFavoriteApps(favorites);
        SettingsActivity activity = open();
        TextView list = (TextView) activity.findViewById(R.id.txtFavsList);
        // The summary lists each favourite title on its own indented line under the heading.
        assertEquals("Current:\n  Alpha", list.getText().toString());

        activity.findViewById(R.id.buttonFavsClear).performClick();
        assertTrue(service.getFavorites().isEmpty());
        assertEquals("Current:\n  None", list.getText().toString());

        activity.findViewById(R.id.buttonChooseFavs).performClick();
        // The choose button finishes the settings screen.
        assertTrue(activity.isFinishing());
        Intent selector = null;
        // Gives up after 100 tries of 20 ms, two seconds in all; a selector still null at the end
        // fails on the assertion below.
        for (int i = 0; i < 100 && selector == null; i++) { // the selector is started from another thread
            Thread.sleep(20);
            selector = Host.nextStarted();
        }
        assertEquals(FavoriteAppsSelectorActivity.class.getName(), selector.getComponent().getClassName());
    }

    @Test
    public void closingReleasesTheBinding() {
        Host.service();
        // No service connection may remain once destroy has run.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
    }
}
