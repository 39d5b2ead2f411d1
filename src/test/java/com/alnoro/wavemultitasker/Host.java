package com.alnoro.wavemultitasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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
        ProximityControl service = Robolectric.buildService(ProximityControl.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ProximityControl.class), service.onBind(new Intent()));
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }
}
