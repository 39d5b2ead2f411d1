/*
 * Shared helpers for the Robolectric tests: service() creates a ProximityControl and registers its
 * binder, so that any bindService call from an activity under test connects to that same instance,
 * and installApp() adds a package with a launcher activity to the shadow package manager. The
 * other helpers wrap the application, the default preferences, the main looper and the record of
 * started activities.
 */
package com.alnoro.wavemultitasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The host's part of the tests: the system creates the service and hands its binder to the binds.
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ProximityControl service() {
        // Only create() runs here, so each test that needs the settings loaded and the sensor
        // watched must call setup() itself.
        ProximityControl service = Robolectric.buildService(ProximityControl.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ProximityControl.class), service.onBind(new Intent()));
        return service;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as delivering a service connection to a
        // bound activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // Each call removes one intent from the record, oldest first, and gives null once none are
        // left.
        return shadowOf(app()).getNextStartedActivity();
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // an installed app with a launcher activity
    static void installApp(String packageName, String label) throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        // The MAIN/LAUNCHER filter on this activity lets a launch intent for the package resolve
        // to it.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
