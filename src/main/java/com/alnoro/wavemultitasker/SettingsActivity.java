/*
 * Settings screen that binds to the ProximityControl service, loads boolean preferences from the
 * default SharedPreferences and shows them as checkboxes. Each checkbox click stores its new value
 * and, if the service is bound and running, also passes it to the service at once. The favorites
 * list text is filled in only after the service connects, since the list comes from the service.
 * The screen finishes itself when paused, when the user leaves, or on a touch outside its window.
 * The choose-favorites button shows a loading layout, starts the selector from a worker thread and
 * finishes.
 */
package com.alnoro.wavemultitasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Settings screen: behavior preferences and the favorites list
 */

public class SettingsActivity extends Activity {

	
	Intent mIntent = null;
	Context mContext = null;
	ArrayList<App> favoriteApps;
	/**
	 * Cached preference values. loadPreferences overwrites them before launchUI copies them into
	 * the checkboxes, so these initializers are not what the screen shows: an unset notifyMode
	 * shows as checked.
	 */
	boolean notifyMode = false, launchBackground = false, launchOnBoot = false, showVoiceSearch = false, useCycle = true;
	boolean favoritesHover = false, favoritesCycle = false; 
	ProximityControl mProximityControl;
	/**
	 * Read from the launching intent in onCreate; when false, the ad spacer is shown and the
	 * service is asked to show and hide its ad.
	 */
	boolean isPro = false;
	/**
	 * Same action string as UIActivity.UI_EXIT.
	 */
	public static final String UI_EXIT = "com.AlnoRo.WaveMultiTasker.UI_EXIT";
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Here we can use the service instance to call service methods
			mProximityControl = ((ProximityControl.MyBinder) service)
					.getService();
			// This callback arrives after onCreate has returned, so launchUI has already set the
			// layout that updateFavoritesList writes into.
			if (!isPro) {
				mProximityControl.showAd();
			}
			updateFavoritesList();
		}

		// Clearing the reference makes every click handler skip its service call while still
		// saving the preference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Service has crashed or been killed
			mProximityControl = null;
		}
	};
	
	
	/////////////////////////////  BASIC SETUP ///////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		isPro = getIntent().getBooleanExtra("com.AlnoRo.WaveMultiTasker.isPro", false);
		// Binding is asynchronous, so starting it before launchUI is fine: the connection callback
		// cannot run until onCreate finishes on the main thread.
		doStartProx();
		loadPreferences();
		launchUI();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unbinds through the application context because doStartProx bound through it; the two
		// contexts must match.
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}
	
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Defaults differ per key: notifyMode and showVoiceSearch default to true, the rest to
		// false, except useCycle, which defaults to true.
		notifyMode = prefs.getBoolean("notifyMode", true);
		launchBackground = prefs.getBoolean("launchBackground", false);
		launchOnBoot = prefs.getBoolean("launchOnBoot", false);
		showVoiceSearch = prefs.getBoolean("showVoiceSearch", true);
		useCycle = prefs.getBoolean("useCycle", true);

		favoritesHover = prefs.getBoolean("favoritesHover", false);
		favoritesCycle = prefs.getBoolean("favoritesCycle", false);
	}

	private void launchUI() {
	
		setContentView(R.layout.settings);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// A single editor is shared by all listeners; each commit writes the change synchronously.
		final SharedPreferences.Editor editor = prefs.edit();
	
		if (!isPro) {
			findViewById(R.id.adviewspacer_settings).setVisibility(View.VISIBLE);
		}
		final CheckBox checkNotify = (CheckBox) findViewById(R.id.cbNotifyMode);
		final CheckBox checkCycle = (CheckBox) findViewById(R.id.cbCycle);
		final CheckBox checkBackground = (CheckBox) findViewById(R.id.cbLaunchBackground);
		final CheckBox checkBoot = (CheckBox) findViewById(R.id.cbLaunchOnBoot);
		final CheckBox checkVoice = (CheckBox) findViewById(R.id.cbVoiceSearch);
		final CheckBox checkFavoritesHover = (CheckBox) findViewById(R.id.cbFavoritesHover); 
		final CheckBox checkFavoritesCycle = (CheckBox) findViewById(R.id.cbFavoritesCycle); 
		final Button buttonChooseFavs = (Button) findViewById(R.id.buttonChooseFavs); 
		final Button buttonClearFavs = (Button) findViewById(R.id.buttonFavsClear); 
		checkNotify.setChecked(notifyMode);
		checkCycle.setChecked(useCycle);
		checkBackground.setChecked(launchBackground);
		checkBoot.setChecked(launchOnBoot);
		checkVoice.setChecked(showVoiceSearch);
		checkFavoritesHover.setChecked(favoritesHover);
		checkFavoritesCycle.setChecked(favoritesCycle);
		// Favorites cycling can be toggled only while cycling is on; the checkCycle listener keeps
		// this in step.
		checkFavoritesCycle.setEnabled(useCycle);

		// Each listener stores the new checked state; the running service is updated directly only
		// when it is bound and reports isRunning, otherwise only the stored preference changes.
		checkNotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean temp = ((CheckBox) v).isChecked(); // pressed or not,
															// according to
															// android docs,
															// anyway
				if (mProximityControl != null && mProximityControl.isRunning)
					mProximityControl.setNotifyMode(temp);
				editor.putBoolean("notifyMode", temp);
				editor.commit();

			}
		});
		
		checkCycle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean temp = ((CheckBox) v).isChecked(); 
				if (mProximityControl != null && mProximityControl.isRunning)
					mProximityControl.setUseCycle(temp);
				// Looks the view up again instead of capturing checkFavoritesCycle; both refer to
				// the same checkbox.
				CheckBox c = (CheckBox) findViewById(R.id.cbFavoritesCycle);
				c.setEnabled(temp);
				editor.putBoolean("useCycle", temp);
				editor.commit();

			}
		});
		
		// The background and boot options are only stored; no service call is made for them here.
		checkBackground.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean temp = ((CheckBox) v).isChecked(); 

				editor.putBoolean("launchBackground", temp);
				editor.commit();

			}
		});
		
		checkBoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean temp = ((CheckBox) v).isChecked(); // pressed or not,
															// according to
															// android docs,
															// anyway

				editor.putBoolean("launchOnBoot", temp);
				editor.commit();

			}
		});
		
		checkVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean temp = ((CheckBox) v).isChecked(); 
				if (mProximityControl != null && mProximityControl.isRunning)
					mProximityControl.setShowVoiceSearch(temp);
				editor.putBoolean("showVoiceSearch", temp);
				editor.commit();

			}
		});

		checkFavoritesHover.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean temp = ((CheckBox) v).isChecked(); 
				if (mProximityControl != null && mProximityControl.isRunning)
					mProximityControl.setFavoritesHover(temp);
				editor.putBoolean("favoritesHover", temp);
				editor.commit();

			}
		});
		
		checkFavoritesCycle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean temp = ((CheckBox) v).isChecked(); 
				if (mProximityControl != null && mProximityControl.isRunning)
					mProximityControl.setFavoritesCycle(temp);
				editor.putBoolean("favoritesCycle", temp);
				editor.commit();

			}
		});
		
		
		// Launch a new UI - choose your favorites
		buttonChooseFavs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Show a loading screen while the selector is launched

				 setContentView(R.layout.loading);
				
				// The selector is started from a worker thread while the main thread goes on to
				// finish this activity; the loading layout set above is what shows until then.
				Thread toRun = new Thread() {
					public void run() {
						launchFavoriteAppsActivity();
					}
				};
				toRun.start();
				
				finish();

			}

		});

		// Add button listener to clear favorites
		buttonClearFavs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The service list is cleared only when the service is running, but the displayed
				// text is reset either way.
				if (mProximityControl != null && mProximityControl.isRunning)
					mProximityControl.clearFavs();
				TextView t = (TextView) findViewById(R.id.txtFavsList);
				String str = getString(R.string.Current) + ":";
				str += "\n  " + getString(R.string.None);
				t.setText(str);

			}
		});
	}

	private void updateFavoritesList() { //UI Only task!
		// Needs a bound service; it is called only from onServiceConnected. With favorites titled
		// A and B, the text becomes "Current:\n  A\n  B".
		ArrayList<App> favs = mProximityControl.getFavorites();
		TextView t = (TextView) findViewById(R.id.txtFavsList);
		String str = getString(R.string.Current) + ":";
		if (favs.size() == 0) {
			str += "\n" + getString(R.string.None);
		} else {
			for (int i = 0; i < favs.size(); i++) {
				str += "\n  " + favs.get(i).getTitle();
			}
		}
		t.setText(str);
	}

	private void finishUI() {
		finish();
	}

	
	//// UI MANAGEMENT ///////
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Check if the usr tapped outside the Dialog's bonds, if so then close
		// the UI
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		// The window's hit rectangle is compared with the event coordinates. A press outside it
		// finishes the screen, and the event is still passed to the superclass afterwards.
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				finishUI();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means anything that covers this screen, the favorites selector
		// included, ends it.
		finishUI(); // once they click another button or app, OR when it's done
					// loading.
	}

	
	@Override
	protected void onUserLeaveHint() {

		// The ad is hidden only if the service is still bound, but the screen finishes either way.
		if (mProximityControl != null) { // just in case it crashed somehow,
											// still need to finish this UI...
			
			if (!isPro)
				mProximityControl.hideAd();
		}
		finishUI();
	}

	

	
	//////////// Service Binding Methods ///////////////////////
	
	private void doStartProx() {
		Intent i = new Intent(getApplicationContext(), ProximityControl.class);
		// Without BIND_AUTO_CREATE this binding does not create the service; the connection is
		// delivered only once the service already exists.
		getApplicationContext().bindService(i, mConnection,
				Context.BIND_ABOVE_CLIENT);
	}

	/*
	 * Launch the activity to choose user Favorites
	 */
	private void launchFavoriteAppsActivity() {
		Intent intentUI = new Intent(getBaseContext(), FavoriteAppsSelectorActivity.class);
		// Called from the worker thread in the choose-favorites listener, with
		// FLAG_ACTIVITY_NEW_TASK so the selector launches as the start of a task.
		intentUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentUI);
		
	}
	
	/*
	 * Notify other listeners that this UI is exiting
	 */
	
	// UI_EXIT 
	private void announceUIExit() {

		Intent intent = new Intent(UI_EXIT);
		intent.putExtra("exit", true);
		// A local broadcast reaches only receivers registered in this process through
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	
}
