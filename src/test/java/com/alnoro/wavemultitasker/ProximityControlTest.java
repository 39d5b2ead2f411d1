/*
 * Robolectric tests that drive ProximityControl through fake proximity readings on a sensor with a
 * maximum range of 5, then inspect the activities it starts, the broadcasts it sends, its
 * foreground notification and what it keeps in preferences. The helper read() sends one reading
 * and then advances the main looper clock, which is what lets the hover and launch timers fire.
 * Tests write preferences before startService() because setup() reads them only once.
 */
package com.alnoro.wavemultitasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximityControlTest {

    private SensorManager sensorManager;
    private Sensor sensor;
    private ProximityControl service;

    @Before
    public void addProximitySensor() {
        sensorManager = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a range of 5, read(0, ...) is near and read(5, ...) is far.
        shadowOf(sensor).setMaximumRange(5);
        shadowOf(sensorManager).addSensor(sensor);
    }

    private void startService() {
        service = Robolectric.buildService(ProximityControl.class).create().get();
        service.setup();
    }

    private void read(float value, long thenMillis) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value }).build());
        // Advancing the clock runs any hover or launch callback that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
    }

    private void wave() {
        // The hand is near for 300 ms and then far, so each wave uses 400 ms of clock, and its 300
        // ms near spell stays under the 1000 ms gesture limit.
        read(0, 300);
        read(5, 100);
    }

    private static App app(String packageName, String title) {
        App app = new App();
        app.setPackageName(packageName);
        app.setTitle(title);
        return app;
    }

    private static List<App> listOf(Intent intent) {
        // Unwraps the list nested under "recent apps" and then "recent"; an intent with no list
        // makes this throw.
        return ((Bundle) intent.getExtras().get("recent apps")).getParcelableArrayList("recent");
    }

    @Test
    public void aWaveWithCyclingOffOpensTheRecentAppsList() {
        Host.prefs().edit().putBoolean("useCycle", false).commit();
        startService();
        wave();
        Intent list = Host.nextStarted();
        assertEquals(RecentAppsActivity.class.getName(), list.getComponent().getClassName());
        // Without cycling no list is attached, and Voice Search is shown by default.
        assertNull(list.getExtras().get("recent apps"));
        assertTrue(list.getBooleanExtra("com.AlnoRo.WaveMultiTasker.Voice", false));
    }

    @Test
    public void twoWavesWithCyclingOnHighlightTheSecondEntryThenLaunchIt() {
        startService();
        final List<Integer> codes = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra(ProximityControl.CODE, 0));
            }
        }, new IntentFilter(ProximityControl.CODE_UPDATE));
        service.setUIinFront(true);

        wave();
        Intent first = Host.nextStarted();
        assertTrue(first.getBooleanExtra("highlight", false));
        assertEquals(0, first.getIntExtra("index", -1));
        // No recent tasks are set, so the list holds only Voice Search and Home; the expected
        // entries carry blank titles, as in theFavouritesOutliveANewService, where the title is
        // then checked on its own.
        assertEquals(Arrays.asList(app(ProximityControl.VOICE, ""), app(ProximityControl.HOME, "")), listOf(first));
        wave();
        assertEquals(1, Host.nextStarted().getIntExtra("index", -1));
        // Each wave broadcasts its running count because the UI was marked as in front.
        assertEquals(Arrays.asList(1, 2), codes);

        // Two seconds after the second wave's far reading covers CYCLE_TIME, so Home at index 1 is
        // launched; the cycle then closes and the next wave starts at index 0 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Host.nextStarted().hasCategory(Intent.CATEGORY_HOME));
        wave();
        assertEquals(0, Host.nextStarted().getIntExtra("index", -1));
    }

    @Test
    public void aHoverWithFavouritesHoverOnOpensTheFavourites() {
        Host.prefs().edit().putBoolean("favoritesHover", true).commit();
        startService();
        service.setFavoriteApps(new ArrayList<App>(Arrays.asList(app("com.example.alpha", "Alpha"))));
        // The hand is held near for exactly GESTURE_TIME, so the hover runs; the far reading after
        // it comes too late to count as a wave.
        read(0, 1000);
        Intent favorites = Host.nextStarted();
        assertTrue(favorites.getBooleanExtra("favorites", false));
        assertEquals(service.getFavorites(), listOf(favorites));
        read(5, 100);
        assertNull(Host.nextStarted());
    }

    @Test
    public void aHoverWithNoFavouritesShowsTheFavoritesError() {
        Host.prefs().edit().putBoolean("favoritesHover", true).commit();
        startService();
        read(0, 1000);
        // The hover's intent carries an empty list, which the activity shows as a single error
        // entry.
        RecentAppsActivity activity = Robolectric.buildActivity(RecentAppsActivity.class, Host.nextStarted())
                .setup().get();
        ListView list = (ListView) activity.findViewById(R.id.appslist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.FavoritesError), ((App) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aNearHeldPastASecondIsNoWave() {
        startService();
        // A near spell of 1200 ms is past GESTURE_TIME, and with favoritesHover off the hover
        // starts nothing either.
        read(0, 1200);
        read(5, 100);
        assertNull(Host.nextStarted());
    }

    @Test
    public void theFavouritesOutliveANewService() {
        startService();
        service.setFavoriteApps(new ArrayList<App>(Arrays.asList(
                app("com.example.zeta", "Zeta"), app(ProximityControl.HOME, "Home"))));
        // A second instance reads the favourites back from preferences, not from the first
        // instance's memory.
        service.onDestroy();
        startService();
        List<App> favorites = service.getFavorites();
        assertEquals(Arrays.asList(app("com.example.zeta", ""), app(ProximityControl.HOME, "")), favorites);
        assertEquals("Zeta", favorites.get(0).getTitle());
        service.clearFavs();
        startService();
        assertTrue(service.getFavorites().isEmpty());
    }

    @Test
    public void theToggleOffStopsTheWaves() {
        startService();
        // With the listener unregistered, the readings never reach the service.
        service.enable_disable_sensor(false);
        wave();
        assertNull(Host.nextStarted());
        service.enable_disable_sensor(true);
        wave();
        assertEquals(RecentAppsActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void notifyModeSwitchedOnAndOffWhileRunning() {
        startService();
        service.setNotifyMode(true);
        // The expected text is the TapToReLaunch string resource.
        assertEquals("Tap to Re-Launch",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
        service.setNotifyMode(false);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
