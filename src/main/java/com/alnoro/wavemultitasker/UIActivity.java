package com.alnoro.wavemultitasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

// Main dialog UI. Binds to the ProximityControl service and receives
// code updates from it via local broadcast.

public class UIActivity extends Activity {

	Context mContext;
	
	boolean isPro = false;
	long time1 = 0, now = 0;
	int sensorMax = 0;
	int sensorMin = 0;
	float currentVal = 0;
	float lastVal = 0; 
	int count = 0;
	int code = 0;
	int error_code = 0;
	boolean pause = false;
	boolean inFront = true; // assume it
	boolean isRunning = false;
	boolean UIloaded = false;
	private static final int IDLE = 0, RINGING = 1, OFF_HOOK = 2, VISIBLE = 0,
			INVISIBLE = 4, NOTIFICATION_ID = 1, FAVORITES = 555;
	static final int NUM_ITEMS = 3;
	int cmd_hover = 0;
	int cmd_1wave = 1; 
	int cmd_2wave = 2; 
	int cmd_3wave = 5; 
	int cmd_4wave = 99;
	
	int cmd_hover_phone = 0; 
	int cmd_1wave_phone = 1;
	int cmd_2wave_phone = 2; 
	int cmd_3wave_phone = 3;
	
	
	
	Handler handler = null;
	Handler sHandler = null;
	private ProximityControl mProximityControl = null;
	
	TextView lastAction = null;
	private int phoneState = IDLE;
	private int ringerState = 0;
	private boolean silenced = false;
	private int version = 0;
	private float sensor_near = -1;
	private float sensor_far = -1;
	
	public static final String UI_EXIT = "com.AlnoRo.WaveMultiTasker.UI_EXIT";
	private NotificationManager mNotificationManager;

	private LocalBroadcastManager mLocalBroadcastManager;
	private ProxServiceReceiver mProxServiceReceiver;

	private boolean backPress = false; // set on the first back press; a second one before the timer resets it exits
	/**
	 * Runs on the Timer's own thread 3500 ms after the first back press. After that, another press
	 * shows the hint again instead of exiting.
	 */
	private class resetBackPress extends TimerTask {

		public void run() {
			backPress = false;
		}

	}
	
	// read the version code from the preference
	int savedVersion = 0;
	boolean launchBackground = false;
	boolean phoneFlatMode = false;
	int launchCount = 0;
	boolean exitUIOnly = false; //by default, we're not exiting the UI, we're killing the app.
	
	
	// BASIC SETUP METHODS ///////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPro = getIntent().getBooleanExtra("com.AlnoRo.WaveMultiTasker.isPro", false);
		Log.d("Act onCreate isPro", Boolean.toString(isPro));
		loadPreferences();
		doStartProx(); // the UI itself is set up once the service is bound
		mContext = this;
				
	}

	public void setIsPro(boolean temp){
		isPro = temp;
	}
	
	/**
	 * Runs on every service connect. The previous receiver and looper are released first, so
	 * repeated connects don't leave duplicate receivers or threads.
	 */
	private void setupUI() {
		setContentView(R.layout.main_ui);
		

		IntentFilter levelFilter = new IntentFilter(
				"com.AlnoRo.WaveControl.ProximityControl.CODE_UPDATE");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		if (mProxServiceReceiver != null) // set up again on a reconnect: drop the last receiver
			mLocalBroadcastManager.unregisterReceiver(mProxServiceReceiver);
		mProxServiceReceiver = new ProxServiceReceiver();
		mLocalBroadcastManager.registerReceiver(mProxServiceReceiver,
				levelFilter);
		
		setContentView(R.layout.main_ui);
		
		

		if (handler != null) // likewise end the last looper thread
			handler.getLooper().quit();
		// handler is assigned on the new thread, so right after start() it can still be null or
		// hold the previous looper's handler.
		Thread t = new Thread() {
			Object sync = new Object();

			public void run() {
				Log.d("thread", "Creating handler ...");
				Looper.prepare();
				handler = new Handler();
				Looper.loop();
				// Reached only after the looper is quit, here on the next setup or in onDestroy.
				Log.d("thread", "Looper thread ends");
			}
		};
		t.start();
		
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		// If the lookup fails, version stays 0.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			version = info.versionCode; // phone version
			Log.d("version", Integer.toString(version));
		} catch (Throwable e) {
		}
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		final SharedPreferences.Editor editor = prefs.edit();
		
		// savedVersion is written only on a full exit in onBackPressed. Until the app is fully
		// exited once after an update or a fresh install, the change log shows on every setup.
		if(savedVersion != version){ //we've updated (or first time), show message
			editor.putBoolean("isPro", isPro);
			editor.commit();
			launchChangeLog();
		}
		
		setContentView(R.layout.main_ui);
		
		setupButtonListeners();
	}
	
	private void loadPreferences(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
		// 0 when never saved, so a first launch always differs from the installed version.
		savedVersion = prefs.getInt("versionCode", 0);
		sensor_near = prefs.getFloat("sensor_near", -1);
		sensor_far = prefs.getFloat("sensor_far", -1);
	}
	
    
	// UI_EXIT 
	private void announceUIExit() {

		Intent intent = new Intent(UI_EXIT);
		intent.putExtra("exit", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	
	/**
	 * The buttons use mProximityControl directly; they are wired only from setupUI, which runs
	 * after binding.
	 */
	private void setupButtonListeners(){
		View BToggle = findViewById(R.id.button_toggle);
		Button BCancel = (Button) findViewById(R.id.button_cancel);
		Button BHelp = (Button) findViewById(R.id.button_help);
		Button BSettings = (Button) findViewById(R.id.button_settings);
		
		BToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mProximityControl.getSensor_on()){ //disable it
					mProximityControl.enable_disable_sensor(false);
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_300_dis)); //turn it grey!
				}else { // enable
					mProximityControl.enable_disable_sensor(true);
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_300)); //turn it green!
					
				}
			}
		});
		
		
		BCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishUI();
				
			}
		});
		
		
		BHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentUI = new Intent(getBaseContext(), InfoActivity.class);
				intentUI.putExtra("com.AlnoRo.WaveMultiTasker.isPro", isPro);
				startActivity(intentUI);
				
			}
		});

		BSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentUI = new Intent(getBaseContext(), SettingsActivity.class);
				intentUI.putExtra("com.AlnoRo.WaveMultiTasker.isPro", isPro);
				startActivity(intentUI);
				
			}
		});
	}
	
	private void launchChangeLog(){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("What's New:");

		alertDialog.setMessage(
		"V1.18: Updated under the hood. Bug Fixes\n"+
		"V1.17: Reworked Ad display to improve performance.\n" +
		"Bug Fixes\n"+
		"V1.15: Upped max Favorites to 8 (from 6), Bug fixes, Trial Version now Ad-supported\n" +
		"V1.11: Fixed crash for Favorites on Trial version\n"+
		"Removed system apps from Recent Apps\n\n" +
		"V1.10: New: Favorites\nCreate your own list of apps to select " +
		"from and cycle through\n\n" +
		"V1.0: First Version!");

		alertDialog.setButton(
				DialogInterface.BUTTON_NEUTRAL,
				"OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// button clicked, return back
					}
				});
		
		// show the alert
		alertDialog.show();
		
	}
	
	
	private void sendDeviceInfoEmail(){
		

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Email Device Info");

		alertDialog.setMessage("Click to send Sam an email that grabs your device name and sensor details\n Send After you've used the program at least once. Oh and wave a bunch of times before sending it. Thanks.");
		


		// set Email button
		alertDialog.setButton("Send Email",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "feedback@example.com" });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"Wave Control Feedback");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								"Version: "+Integer.toString(version)+"\n"+mProximityControl.getSensorInfo());
						startActivity(Intent.createChooser(emailIntent, ""));
					}
				});

		// set ok button
		alertDialog.setButton2("Alread Did",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// show the alert
		alertDialog.show();

	}
	
	
	// CALLED by UI to quickly kill the service, and the related UI, if anything is open
	private void exitUI() {		
		// With exitUIOnly set, onBackPressed saves the version and finishes without stopping the
		// service or killing the process.
		exitUIOnly = true;
		// Throws if the receiver was never registered, or if setupUI never ran and the manager is
		// still null. Both cases are swallowed.
		try {
			mLocalBroadcastManager.unregisterReceiver(mProxServiceReceiver);
		} catch (Exception e) {
			// something weird has happened, but we DO NOT want to make it
			// crash.
		}

		// Skips the "press back again" hint so onBackPressed goes straight to the exit branch.
		backPress = true; //in case someone has already pressed back... it's ok
		onBackPressed();

	}
	
	
	
	
	////////  SERVICE BINDING ///////////////////
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Here we can use the service instance to call service methods
			mProximityControl = ((ProximityControl.MyBinder) service)
					.getService();
			// A service that is not yet running gets setup() for a new session. One that is
			// already running only gets its ad shown again for non-pro users.
			if (!mProximityControl.isRunning()) {
				mProximityControl.setup(); // setup for a new session
			}else{
				if(!isPro){
					mProximityControl.showAd();
				}
			}
			if (isRunning) {
			}
			
			inFront = true;
			mProximityControl.setUIinFront(inFront);
			// The layout and listeners exist only from here on, so the screen stays blank until
			// the bind completes.
			setupUI();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Service has crashed or been killed
			mProximityControl = null;
		}
	};
	
	
    ////// BROADCAST RECEIVING FROM SERVICE /////////////
	public class ProxServiceReceiver extends BroadcastReceiver {

		/**
		 * Missing extras read as 0. The last values are kept in code and error_code.
		 */
		public void onReceive(Context context, Intent intent) {

			code = intent
					.getIntExtra(
							"com.AlnoRo.WaveControl.ProximityControl.CODE",
							0);
			error_code = intent
					.getIntExtra(
							"com.AlnoRo.WaveControl.ProximityControl.ERROR_CODE",
							0);
			if (code == -99) {
			} else if (code == -100) {
			} else if (code == -200) {
			} else if (code == -201) {
			}

			if (error_code != 0) {
			}

			Log.d("count receiver", Integer.toString(code));

		}
	}

	   
	protected void onUserLeaveHint() {
		// Told to the service before anything else, so it knows the dialog is leaving the front
		// even if the activity is about to finish.
		inFront = false; // switch this first, then reset it. 

		if (mProximityControl != null) { // just in case it crashed somehow, still need to finish this UI...	
			mProximityControl.setUIinFront(inFront);
			if (!isPro)
				mProximityControl.hideAd();
		}
	}

	@Override
	 protected void onResume() {
	      super.onResume();
	      inFront = true;   
	      if (mProximityControl != null) {
				mProximityControl.setUIinFront(inFront);
				if (!isPro)
					mProximityControl.showAd();
		}
	     
	      // Rebuilds the UI only if it was not loaded yet and isRunning is set.
	      if (!UIloaded && isRunning) {
	    	  Log.d("on resume", "Load UI branch");
	    	  setupUI(); //we're returning to the UI after the service started it. No binding, no intent - it's already been done
	      }
	 }
	
	
	@Override
	protected void onPause() {
		super.onPause();

		inFront = false; // switch this first, then reset it. 
		if(mProximityControl != null)
			mProximityControl.setUIinFront(inFront);
		
	}
    
	@Override
	protected void onDestroy() {
		// Goes through onBackPressed with exitUIOnly set, so destroying the activity saves the
		// version but leaves the service alone.
		exitUI();
		if (handler != null)
			handler.getLooper().quit();
		// Must use the application context, matching the bind in doStartProx.
		getApplicationContext().unbindService(mConnection);
		
		super.onDestroy();
		
	}
	
    
	// hack to exit app.
 	@Override
	public void onBackPressed() {
 		// Double-press exit: the first press shows the hint and arms a 3500 ms reset; a second
 		// press inside that window exits.
 		if(backPress == false){
 			Context context = getApplicationContext();
 			CharSequence text = getString(R.string.BackHint);
 			int duration = Toast.LENGTH_LONG;
 			Toast toast = Toast.makeText(context, text, duration);
 			toast.show();
 			backPress = true;
 			Timer timer = new Timer();
 			timer.schedule(new resetBackPress(), 3500);
 		}else { // TRUE CANCEL

 			//save the version code, compared on next launch to decide on showing the change log
 			SharedPreferences prefs = PreferenceManager
 					.getDefaultSharedPreferences(getApplicationContext());

 			SharedPreferences.Editor editor = prefs.edit();
 			// Stored on every exit path; setupUI compares it against the installed version on the
 			// next launch.
 			editor.putInt("versionCode", version);
 			editor.commit();
 			// Full exit order: the service's destroy(), stopService, drop foreground, stopSelf,
 			// then kill this process. finish() below is only reached when exitUIOnly is set.
 			if(!exitUIOnly){
			// destroy the prox control stuff, stop the service and kill the process
			mProximityControl.destroy();
			doStopProx();
			mProximityControl.stopForeground(true);
			mProximityControl.stopSelf();
				android.os.Process.killProcess(android.os.Process.myPid());
	}
 			this.finish();   
 		}
     }
	
	
	///////// UI MANAGEMENT /////////////////

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Check if the usr tapped outside the Dialog's bonds, if so then close
		// the UI
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				finishUI();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Announces the exit to non-pro listeners. With the sensor on, only the dialog closes and the
	 * service keeps running; with it off, the whole app exits. Needs a bound service.
	 */
	private void finishUI() {
		if (!isPro){
			announceUIExit();
		}
		if(mProximityControl.getSensor_on())
			finish();
		else{ // sensor is off: exit the app entirely
			backPress = true;
			onBackPressed();
		}
	}
	
	
	
	private void doStartProx() {
		// BIND_AUTO_CREATE creates the service if needed. SettingsActivity binds without it, so it
		// relies on this binding or a start.
		getApplicationContext().bindService(
				new Intent(getApplicationContext(), ProximityControl.class),
				mConnection, BIND_AUTO_CREATE);
	}

	private void doStopProx() {
		// stopService alone does not destroy a service that still has auto-create bindings, which
		// is why stopSelf and the process kill follow.
		stopService(new Intent(this, ProximityControl.class));
	}
	
	
	
}
