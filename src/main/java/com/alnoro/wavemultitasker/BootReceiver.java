/*
 * Starts the ProximityControl service when a broadcast arrives, provided the launch-on-boot
 * preference is set and the time check passes. onReceive reads three preferences into fields, then
 * starts and binds the service. The bound ServiceConnection later reads those fields, after
 * onReceive has returned. Once connected, it builds an ongoing notification that reopens
 * UIActivity, then either puts the service in the foreground or starts it as a plain service, and
 * finally calls setup(). The time check also turns off the launch-on-boot preference once more
 * than a day has passed since install_time, so later broadcasts start nothing.
 */
package com.alnoro.wavemultitasker;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

public class BootReceiver extends BroadcastReceiver{
	   Context mContext ;
	   Boolean boot ;
	   private static final int NOTIFICATION_ID = 1; 
	   ProximityControl mProximityControl ;
	   boolean notifyMode = false ;
	   boolean isPro = false ;
	    	    
	    	    
	    	
	    // ========================
	  
	    
	//*** Connect / Disconnect to background Service***//
		private ServiceConnection mConnection = new ServiceConnection() {
			
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder serv) {
				
				Log.d("boot receiver","hit on connected") ;
				
				// The cast means the service's binder must be a ProximityControl.MyBinder, or this
				// throws ClassCastException.
				mProximityControl = ((ProximityControl.MyBinder)serv).getService() ;
						
				// get context
				
				
					CharSequence tickerText = "Wave MultiTasker";
			        
			        int icon = R.drawable.status_bar;
			        
			        
			    
			        // mContext was stored by onReceive; the connection callback comes later, so it
			        // depends on that field still being set.
			        Context context = mContext;
			        CharSequence contentTitle = "Wave MultiTasker";       // message bar or status bar
			        CharSequence contentText = "Tap to Re-Launch";      // message bar
			        
			        Intent notificationIntent = new Intent();
			        notificationIntent.setAction(Intent.ACTION_MAIN);
			        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			        ComponentName cn = new ComponentName(context,UIActivity.class);
			        notificationIntent.setComponent(cn);
			        // Tapping the notification opens UIActivity the way a launcher tap would.
			        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			        
			        NotificationCompat.Builder mBuilder =
			                new NotificationCompat.Builder(mContext);
			        
			        mBuilder.setAutoCancel(false);
			        mBuilder.setTicker(tickerText);
			        mBuilder.setContentTitle(contentTitle);
			        mBuilder.setContentText(contentText);
			        mBuilder.setSmallIcon(icon);
			        mBuilder.setContentIntent(contentIntent);
			        mBuilder.setOngoing(true);
			        mBuilder.setNumber(1);
			        
			        Notification notification = mBuilder.build();
					// notifyMode comes from the preference read in onReceive. When it is false,
					// the notification is built but never posted.
					if(notifyMode){
						notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR ;
						mProximityControl.startForeground(NOTIFICATION_ID,  notification);
					}
					else{
						// start as service
						mProximityControl.startService(new Intent(mContext, ProximityControl.class)) ; 			
					}		
					
				
							
					// setup() is called in both branches, after the service is started or put in
					// the foreground.
					mProximityControl.setup() ; 
					
					
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.d("Flip Case","Got Disconnected") ;
				mProximityControl = null ;
				
			}

		};

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Both preferences default to false, so with nothing saved the receiver starts nothing.
		boot = prefs.getBoolean("launchOnBoot", false);
		notifyMode = prefs.getBoolean("notifyMode", false) ;
		isPro = prefs.getBoolean("isPro", false) ;
		
		
		Log.d("boot receiver","onReceive  boot:" + Boolean.toString(boot) + " isPro: " + isPro) ;
		// Because of short-circuiting, checkTrialExpired (with its toast and preference write)
		// runs only when launchOnBoot is true.
		if(boot && !checkTrialExpired()){
			doStartProx() ;
		}
		
	}

	//*** Launch background Service ***//
	private void doStartProx() {
		Intent proxSenseIntent = new Intent(mContext, ProximityControl.class);
		
		// These extras mark the start as coming from this receiver and pass the isPro preference
		// along.
		proxSenseIntent.putExtra("boot", true);	
		proxSenseIntent.putExtra("com.AlnoRo.WaveMultiTasker.isPro", isPro);
		
		mContext.startService(proxSenseIntent);
		// Binding goes through the application context because a receiver's own context may not
		// bind services. startService has already run, so BIND_AUTO_CREATE only attaches.
		mContext.getApplicationContext().bindService(proxSenseIntent, mConnection, Context.BIND_AUTO_CREATE);
		CharSequence text = "Wave MultiTasker Started";      
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(mContext, text, duration);
		toast.show() ;

	}
	
	// returns true when the trial has expired
		private boolean checkTrialExpired(){
			boolean ret = false ;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// A missing install_time reads as 0 and is treated as expired.
				long inst_time = prefs.getLong("install_time", 0);
				
				if(inst_time==0){ret = true ; }
				else{
					long time = System.currentTimeMillis() ;
					// 86400000 ms is 24 hours. For example, 90000000 ms (25 h) after install it
					// counts as expired and launchOnBoot is cleared. At exactly 86400000 it is not
					// expired yet.
					if(time-inst_time>86400000L){
						CharSequence text = "Wave MultiTasker Trial Expired";      
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(mContext, text, duration);
						toast.show() ;
						SharedPreferences.Editor editor = prefs.edit() ;
						editor.putBoolean("launchOnBoot", false) ;
						editor.commit() ;
						ret = true ;
					}
					else{ret = false ;	}
				}
			return ret ;
		}


}
