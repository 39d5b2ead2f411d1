/*
 * Runs as a long-lived service that reads the proximity sensor and turns each near-then-far change
 * into either a wave or a hover, then starts RecentAppsActivity with the matching list.
 * onSensorChanged measures how long the hand stays near: a far reading before GESTURE_TIME calls
 * onWave, while the delayed hover runnable fires if the hand stays longer. With cycling on,
 * successive waves move a highlight through cycleList, and the launchHighlighted runnable,
 * rescheduled on every wave, launches the highlighted entry CYCLE_TIME after the last wave and
 * then clears the list. Activities reach the instance through MyBinder and must call setup()
 * before any gesture is read, because setup() loads the settings and favourites from the default
 * preferences and registers the listener; destroy() undoes both.
 */
package com.alnoro.wavemultitasker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.ArrayList;

// Background service: watches the proximity sensor and turns a wave or a hover
// of the hand over the phone into the app lists of RecentAppsActivity.
// A wave is near, then far again within GESTURE_TIME; a hover is near held for GESTURE_TIME.

public class ProximityControl extends Service implements SensorEventListener {

	/**
	 * Action of the local broadcast sent on each wave while UIinFront is set; the wave count
	 * travels in the CODE extra.
	 */
	public static final String CODE_UPDATE = "com.AlnoRo.WaveControl.ProximityControl.CODE_UPDATE";
	public static final String CODE = "com.AlnoRo.WaveControl.ProximityControl.CODE";
	/**
	 * Marker package names for the Home and Voice Search entries; launch() matches them ignoring
	 * case instead of resolving them as real packages.
	 */
	static final String HOME = "com.AlnoRo.WaveControl.Home";
	static final String VOICE = "com.AlnoRo.WaveControl.Voice";
	private static final int NOTIFICATION_ID = 111;
	/**
	 * Both are in uptime milliseconds: GESTURE_TIME splits a wave from a hover, and CYCLE_TIME is
	 * the quiet time after the last wave before the highlighted entry launches.
	 */
	private static final long GESTURE_TIME = 1000, CYCLE_TIME = 2000;

	public boolean isRunning = false;
	boolean isPro = false;
	boolean sensor_on = false;
	boolean UIinFront = false;
	boolean adShowing = false;
	boolean notifyMode = true, useCycle = true, showVoiceSearch = true;
	boolean favoritesHover = false, favoritesCycle = false;
	ArrayList<App> favoriteApps = new ArrayList<App>();

	private final IBinder mBinder = new MyBinder();
	private final Handler handler = new Handler();
	private SensorManager mSensorManager;
	private Sensor mProximity;
	/**
	 * Last raw near and far readings, shown by getSensorInfo; each stays -1 until its first
	 * reading arrives.
	 */
	private float sensor_near = -1, sensor_far = -1;
	/**
	 * near and nearTime carry the gesture in progress from one sensor event to the next.
	 */
	private boolean near = false;
	private long nearTime = 0;
	/**
	 * count is the number of waves in the current cycle, sent to the UI; index is the highlighted
	 * position in cycleList.
	 */
	private int count = 0, index = 0;
	/**
	 * Null otherwise, which makes the next wave open a new cycle at index 0.
	 */
	private ArrayList<App> cycleList = null; // the highlighted list while a cycle is open

	/**
	 * Handed out by onBind so that activities bound in the same process can call the service's
	 * methods directly.
	 */
	public class MyBinder extends Binder {
		public ProximityControl getService() {
			return ProximityControl.this;
		}
	}

	/**
	 * Clears adShowing when the UI broadcasts UI_EXIT; it is registered in onCreate and removed in
	 * onDestroy.
	 */
	private BroadcastReceiver mUIExitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideAd();
		}
	};

	// BASIC SETUP METHODS ///////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		LocalBroadcastManager.getInstance(this).registerReceiver(mUIExitReceiver,
				new IntentFilter(UIActivity.UI_EXIT));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, so the last isPro is kept; a missing extra
		// also keeps it.
		if (intent != null)
			isPro = intent.getBooleanExtra("com.AlnoRo.WaveMultiTasker.isPro", isPro);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the sensor and drops pending hover and launch callbacks before the receiver is
		// removed.
		destroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUIExitReceiver);
		super.onDestroy();
	}

	// load the settings and favorites, then watch the sensor
	public void setup() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		notifyMode = prefs.getBoolean("notifyMode", true);
		useCycle = prefs.getBoolean("useCycle", true);
		showVoiceSearch = prefs.getBoolean("showVoiceSearch", true);
		favoritesHover = prefs.getBoolean("favoritesHover", false);
		favoritesCycle = prefs.getBoolean("favoritesCycle", false);

		favoriteApps = new ArrayList<App>();
		// Favourites are stored as a count plus indexed favoritePackageN and favoriteTitleN keys;
		// entries past the count are ignored, and a missing key reads as an empty string.
		int favs = prefs.getInt("favoritesCount", 0);
		for (int i = 0; i < favs; i++) {
			App app = new App();
			app.setPackageName(prefs.getString("favoritePackage" + i, ""));
			app.setTitle(prefs.getString("favoriteTitle" + i, ""));
			favoriteApps.add(app);
		}

		enable_disable_sensor(true);
		isRunning = true;
	}

	public void destroy() {
		enable_disable_sensor(false);
		handler.removeCallbacksAndMessages(null);
		cycleList = null;
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setIsPro(boolean temp) {
		isPro = temp;
	}

	public boolean getSensor_on() {
		return sensor_on;
	}

	public void enable_disable_sensor(boolean on) {
		// sensor_on records the request even when the device has no proximity sensor and nothing
		// gets registered.
		sensor_on = on;
		// Resetting near drops any half-finished gesture, and unregistering first keeps repeated
		// enables from adding the listener twice.
		near = false;
		mSensorManager.unregisterListener(this);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (on && mProximity != null)
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public String getSensorInfo() {
		if (mProximity == null)
			return "No proximity sensor";
		return "Sensor: " + mProximity.getName() + "\nVendor: " + mProximity.getVendor()
				+ "\nMax Range: " + mProximity.getMaximumRange() + "\nResolution: " + mProximity.getResolution()
				+ "\nNear: " + sensor_near + "\nFar: " + sensor_far;
	}

	// SETTINGS ///////////////////////////////

	public void setNotifyMode(boolean temp) {
		notifyMode = temp;
		// Turning the mode off removes the notification as well as leaving the foreground state.
		if (!notifyMode) {
			stopForeground(true);
			return;
		}
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

		Notification notification = new NotificationCompat.Builder(this).setAutoCancel(false)
				.setTicker("Wave MultiTasker").setContentTitle("Wave MultiTasker")
				.setContentText(getString(R.string.TapToReLaunch)).setSmallIcon(R.drawable.status_bar)
				.setContentIntent(contentIntent).setOngoing(true).setNumber(1).build();
		// Overwrites the builder's flags so the notification cannot be swiped away or cleared.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// Calling this again with the same id replaces the notification already shown.
		startForeground(NOTIFICATION_ID, notification);
	}

	public void setUseCycle(boolean temp) {
		useCycle = temp;
	}

	public void setShowVoiceSearch(boolean temp) {
		showVoiceSearch = temp;
	}

	public void setFavoritesHover(boolean temp) {
		favoritesHover = temp;
	}

	public void setFavoritesCycle(boolean temp) {
		favoritesCycle = temp;
	}

	public void setUIinFront(boolean temp) {
		UIinFront = temp;
	}

	// No ad network is part of this build: showAd() and hideAd() are a stand-in
	// that only keeps whether the banner would show.
	public void showAd() {
		adShowing = true;
	}

	public void hideAd() {
		adShowing = false;
	}

	// FAVORITES, kept in the default preferences in the order chosen ///////////////

	public ArrayList<App> getFavorites() {
		// The list itself is copied, so callers can reorder or edit it without touching the
		// service's own list.
		return new ArrayList<App>(favoriteApps);
	}

	public void setFavoriteApps(ArrayList<App> apps) {
		favoriteApps = new ArrayList<App>(apps);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		// The count bounds what setup() reads back, so keys left over from a longer earlier list
		// are never loaded; commit() writes synchronously.
		editor.putInt("favoritesCount", favoriteApps.size());
		for (int i = 0; i < favoriteApps.size(); i++) {
			editor.putString("favoritePackage" + i, favoriteApps.get(i).getPackageName());
			editor.putString("favoriteTitle" + i, favoriteApps.get(i).getTitle());
		}
		editor.commit();
	}

	public void clearFavs() {
		// Saves a count of zero.
		setFavoriteApps(new ArrayList<App>());
	}

	// GESTURES ///////////////////////////////

	@Override
	public void onSensorChanged(SensorEvent event) {
		float value = event.values[0];
		// A reading below the sensor's maximum range counts as near; with a range of 5, a reading
		// of 0 is near and 5 is far.
		if (value < mProximity.getMaximumRange()) {
			if (!near) {
				near = true;
				sensor_near = value;
				nearTime = SystemClock.uptimeMillis();
				// Schedules the hover check one GESTURE_TIME after the hand arrives; a far reading
				// before then cancels it.
				handler.postDelayed(hover, GESTURE_TIME);
			}
		} else if (near) {
			near = false;
			sensor_far = value;
			handler.removeCallbacks(hover);
			// Only a near spell shorter than GESTURE_TIME is a wave: near at 0 ms and far at 300
			// ms gives 300 < 1000 and calls onWave, while far at 1000 ms or later gives nothing,
			// since the hover has already run.
			if (SystemClock.uptimeMillis() - nearTime < GESTURE_TIME)
				onWave();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Runs GESTURE_TIME after a near reading unless a far reading came first; with favoritesHover
	 * off, a hover does nothing.
	 */
	private final Runnable hover = new Runnable() {
		public void run() {
			if (favoritesHover) {
				Intent i = listIntent(favoriteApps);
				i.putExtra("favorites", true);
				startActivity(i);
			}
		}
	};

	/**
	 * Handles one wave by opening or advancing a cycle. Two waves within CYCLE_TIME on a list of
	 * Voice Search and Home give count 1 with index 0, then count 2 with index 1, so Home is
	 * launched CYCLE_TIME after the second wave.
	 */
	private void onWave() {
		if (useCycle && cycleList != null) { // the list is open: move on
			count++;
			// The size check keeps an empty favourites list away from a modulo by zero.
			if (cycleList.size() > 0)
				index = (index + 1) % cycleList.size();
		} else {
			count = 1;
			index = 0;
		}

		if (UIinFront) {
			Intent intent = new Intent(CODE_UPDATE);
			intent.putExtra(CODE, count);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		// Without cycling, no list is passed and cycleList stays null, so count is 1 on every
		// wave.
		if (!useCycle) {
			Intent i = listIntent(null);
			i.putExtra("com.AlnoRo.WaveMultiTasker.Voice", showVoiceSearch);
			startActivity(i);
			if (!isPro)
				showAd();
			return;
		}

		if (cycleList == null) {
			// The list is fixed when the cycle opens, so changes to favourites or recent tasks
			// during a cycle do not shift the highlight.
			cycleList = favoritesCycle ? new ArrayList<App>(favoriteApps) : recentApps();
		}
		Intent i = listIntent(cycleList);
		i.putExtra("highlight", true);
		i.putExtra("index", index);
		startActivity(i);

		// Moving the timer on each wave makes CYCLE_TIME count from the last wave, not the first.
		handler.removeCallbacks(launchHighlighted);
		handler.postDelayed(launchHighlighted, CYCLE_TIME);
	}

	// the list closes itself CYCLE_TIME after the last wave: launch what it highlights
	private final Runnable launchHighlighted = new Runnable() {
		public void run() {
			// Guards the empty list, where index stays 0 and nothing is launched; clearing
			// cycleList afterwards makes the next wave open a new cycle.
			if (index < cycleList.size())
				launch(cycleList.get(index));
			cycleList = null;
		}
	};

	// the recent apps as RecentAppsActivity lists them
	private ArrayList<App> recentApps() {
		ArrayList<App> apps = new ArrayList<App>(RecentAppsActivity.loadRecentApps(this, true));
		// Voice Search, when shown, and then Home always follow the recent apps, so Home is the
		// last entry.
		if (showVoiceSearch) {
			App voiceSearch = new App();
			voiceSearch.setPackageName(VOICE);
			voiceSearch.setTitle(getString(R.string.VoiceSeach));
			apps.add(voiceSearch);
		}
		App home = new App();
		home.setPackageName(HOME);
		home.setTitle(getString(R.string.Home));
		apps.add(home);
		return apps;
	}

	private Intent listIntent(ArrayList<App> apps) {
		Intent i = new Intent(this, RecentAppsActivity.class);
		// Needed because the activity is started from a service context, outside any task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.AlnoRo.WaveMultiTasker.isPro", isPro);
		if (apps != null) {
			Bundle b = new Bundle();
			// The list is nested in a Bundle under "recent", and that Bundle is stored as the
			// "recent apps" extra; a null list leaves the extra out.
			b.putParcelableArrayList("recent", new ArrayList<App>(apps));
			i.putExtra("recent apps", b);
		}
		return i;
	}

	// start an entry as a tap on it in RecentAppsActivity would
	private void launch(App app) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		if (app.getPackageName().equalsIgnoreCase(HOME)) {
			i.addCategory(Intent.CATEGORY_HOME);
		} else if (app.getPackageName().equalsIgnoreCase(VOICE)) {
			// Checks that some activity handles web voice search before starting one, and shows a
			// toast instead when none does.
			if (getPackageManager().queryIntentActivities(
					new Intent("android.speech.action.WEB_SEARCH"), 0).size() == 0) {
				Toast.makeText(getApplicationContext(), "Voice Search not found", Toast.LENGTH_LONG).show();
				return;
			}
			i = new Intent("android.speech.action.WEB_SEARCH");
		} else {
			// Null when the package is gone or has no launcher activity, which leads to the error
			// toast.
			i = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (i == null) {
				Toast.makeText(getApplicationContext(), "Error: " + app.getTitle() + " not found",
						Toast.LENGTH_LONG).show();
				return;
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// Applied to all three kinds of intent, since each of them is started from the service.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
