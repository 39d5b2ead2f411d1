/*
 * Launcher activity that binds to the ProximityControl service, then hands off to UIActivity and
 * finishes. onCreate reads two preferences and starts the bind, and all further work happens in
 * the connection callback. If the service is not yet running, the callback starts it and sets it
 * up. It runs as a foreground service with an ongoing notification or as a plain started service,
 * depending on notifyMode. A separate trial check measures one day from a stored install time and
 * shows a purchase dialog once that has passed.
 */
package com.AlnoRo.WaveMultiTaskerTrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.alnoro.wavemultitasker.ProximityControl;
import com.alnoro.wavemultitasker.R;
import com.alnoro.wavemultitasker.UIActivity;

public class MainActivity extends Activity {
	private static int NOTIFICATION_ID = 111;
	
	/**
	 * Null until onServiceConnected assigns it, so startProxService, which dereferences it, must
	 * only run from that callback.
	 */
	private ProximityControl mProximityControl = null;
	private boolean isPro = false;
	private boolean launchBackground = false;
	private boolean notifyMode = false;
	/**
	 * True between onServiceConnected and onServiceDisconnected; onResume uses it to decide
	 * whether the UI can be reopened.
	 */
	private boolean isBound = false;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//define context
		mContext = this.getApplicationContext();
		
		//load preferences
		loadPreferences();
		
		//init proximity service and start if needed
		doStartProx();
	}
	
	private boolean checkTrialExpired(){
		boolean trialExpired = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	    // A stored value of 0 means no install time has been recorded, so the first call stores
	    // the current time and the trial window starts from that first check.
	    long installDate = prefs.getLong("install_time", 0);
	    if (installDate == 0){
	        SharedPreferences.Editor editor = prefs.edit();
	        installDate = System.currentTimeMillis();
	        editor.putLong("install_time", installDate);
	        editor.commit();
	    }
	    
	    long   MILLISECONDS = System.currentTimeMillis();
	    // One day in milliseconds (24*60*60*1000). For example, with an install time T, a check at
	    // T+86400001 shows the dialog and returns true, while a check at T+86400000 returns false.
	    long trialLengthMS  = 86400000;
	    
	    if (MILLISECONDS - installDate > trialLengthMS){
	    	launchPurchaseDialog();
	    	trialExpired = true;
	    }
	    
	    return trialExpired;
	}
	
	private void doStartProx(){
		Intent service = new Intent(this.getApplicationContext(), ProximityControl.class);
		service.putExtra("isPro", isPro);
		// BIND_AUTO_CREATE creates the service if it does not exist; the rest of startup continues
		// asynchronously in mConnection.onServiceConnected.
		getApplicationContext().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doStopProx(){
		Intent service = new Intent(this, ProximityControl.class);
		stopService(service);
	}
	
	private void startProxService(){
		//setup and start proximity service
		int icon = R.drawable.icon_note;		//icon drawn in notificationBar
		CharSequence tickerText = "Wave MultiTasker";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = "Wave MultiTasker";
		CharSequence contentText = getString(R.string.TapToReLaunch);
		
		//set intent to resume mainActivity when notification selected
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Context tContext = this.getApplicationContext();
		PendingIntent contentIntent = PendingIntent.getActivity(tContext, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		// In notify mode the service is promoted to the foreground with a notification that cannot
		// be cleared, and tapping it relaunches this activity through the launcher intent.
		// Otherwise the service is explicitly started, so its lifetime does not depend only on the
		// binding.
		if(notifyMode) {
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			
			mProximityControl.startForeground(NOTIFICATION_ID, notification);
		} else {
			Intent service = new Intent(this, ProximityControl.class);
			service.putExtra("com.AlnoRo.WaveMultiTasker.isPro", isPro);
			startService(service);
			
			CharSequence text = "Wave MultiTasker Started";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
		
		// setup is called in both modes, after the service has been started or promoted to the
		// foreground.
		mProximityControl.setup();
	}
		
	private void LaunchUI(){
		Intent intentUI = new Intent(this.getBaseContext(), UIActivity.class);
		intentUI.putExtra("com.AlnoRo.WaveMultitasker.isPro", isPro); //key-value pair
		startActivity(intentUI);
	}
	
	private void loadPreferences(){
		//load preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		notifyMode = prefs.getBoolean("notifyMode", true);
		launchBackground = prefs.getBoolean("launchBackground", false);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// On the first resume after onCreate the bind may still be pending; in that case the
		// connection callback opens the UI itself.
		if(isBound){
			LaunchUI();
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        mProximityControl = ((ProximityControl.MyBinder) binder).getService();
	        
	        mProximityControl.setIsPro(isPro);
	        
	        isBound = true;
	        
	        // When the service is newly started, the UI is shown only if launchBackground is
	        // false; when the service is already running, the UI is always shown.
	        if(!mProximityControl.isRunning()){
	        	startProxService();
	        	if(!launchBackground){
	        		LaunchUI();
	        	}
	        }else{
	        	LaunchUI();
	        }
	        
	        //finish off activity as mainActivity no longer needed
	        finish();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        mProximityControl = null;
	        
	        isBound = false;
	    }
	};
	
	 private void launchPurchaseDialog(){

	    AlertDialog diaBox = new AlertDialog.Builder(this).create();
	    diaBox.setTitle("Trial Period Expired");
	    diaBox.setMessage("The trial period for Wave MultiTasker has ended.\n\n"
	    		+ "If you like how the app works, please purchase the full version.\n\n"
	    		+ "Thanks for the support!");
	    // The Play Store button opens the store listing, and FLAG_ACTIVITY_NO_HISTORY keeps the
	    // store page out of the back stack.
	    diaBox.setButton("Play Store", new DialogInterface.OnClickListener()  {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	               //purchase, Intent to Play Store
	            	String appPackageName = "com.AlnoRo.WaveMultiTasker";
	            	Intent intent = new Intent(Intent.ACTION_VIEW,
	            	Uri.parse("market://details?id=" + appPackageName));
	            	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
	            			Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            	startActivity(intent);
	            	return;
	            }
	        });
	    diaBox.setButton2("Close", new DialogInterface.OnClickListener()  {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	CharSequence text = "Wave MultiTasker Stopped";
    			int duration = Toast.LENGTH_LONG;
    			Toast toast = Toast.makeText(mContext, text, duration);
    			toast.show();
    			finish();
                // After finishing this activity, Close ends the app's whole process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

	    diaBox.show();        
	}
}
