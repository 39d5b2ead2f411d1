/*
 * Starts the ProximityControl service when a broadcast arrives and the "launchOnBoot" preference
 * is set, passing a "boot" extra and showing a toast. The notifyMode preference, read at the same
 * time, decides inside the service connection callback whether the bound service goes to the
 * foreground with a persistent notification that reopens UIActivity; setup() is then called on it.
 * A trial helper compares a stored install time with the current time.
 */
package com.AlnoRo.WaveMultiTaskerLibrary;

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
import android.util.Log;
import android.widget.Toast;

import com.alnoro.wavemultitasker.ProximityControl;
import com.alnoro.wavemultitasker.UIActivity;

public class BootReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of each onReceive; doStartProx, the connection callbacks and
	 * checkTrialExpired all read it, so they depend on onReceive having run first.
	 */
	Context mContext;
	private static final int NOTIFICATION_ID = 1;
	ProximityControl mProximityControl;
	Boolean boot;
	/**
	 * Copied from the "notifyMode" preference in onReceive; selects the foreground branch or the
	 * plain startService branch in onServiceConnected.
	 */
	boolean notifyMode = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.mContext = context;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

		sp.getBoolean("isPro", false);

		boot = sp.getBoolean("launchOnBoot", false);
		notifyMode = sp.getBoolean("notifyMode", false);
		// A missing preference reads as false, so the service is started only when launch on boot
		// was switched on.
		if (boot==true) doStartProx();

	}

	private void doStartProx() {
		Intent i = new Intent(mContext, ProximityControl.class);
		// Flags this start with a boolean "boot" extra that the service can read from its intent.
		i.putExtra("boot", true);
		mContext.startService(i);

		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(mContext, "Wave MultiTasker Started", duration);
		toast.show();
	}

	// SERVICE CONNECTION
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("boot receiver", "hit on connected");
			mProximityControl = ((ProximityControl.MyBinder) service).getService();

			int icon = 0;
			CharSequence tickerText = "Wave MultiTasker";
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);

			Context appContext = mContext;
			CharSequence contentTitle = "Wave MultiTasker";
			CharSequence contentText = "Tap to Re-Launch";

			Intent notificationIntent = new Intent();
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			ComponentName cn = new ComponentName(mContext, UIActivity.class);
			notificationIntent.setComponent(cn);
			// Request code 0 and flags 0; tapping the notification opens UIActivity as the
			// launcher entry.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);

			if (notifyMode == true) {
				// Ongoing plus no-clear keeps the notification from being swiped away while the
				// service runs in the foreground under NOTIFICATION_ID 1.
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				mProximityControl.startForeground(NOTIFICATION_ID, notification);
			} else {
				mProximityControl.startService(notificationIntent);
			}
			// Runs after either branch, so the service is set up only once its binder has been
			// received.
			mProximityControl.setup();

		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d("Flip Case", "Got Disconnected");
			mProximityControl = null;
		}
	};

	private boolean checkTrialExpired() {
		boolean expired = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		long install_time = sp.getLong("install_time", 0);
		// A missing install_time reads as 0 and leaves expired true without any toast.
		if (install_time != 0) {
			long now = System.currentTimeMillis();
			// 24*60*60*1000 is 86,400,000 ms, one day; an install 90,000,000 ms ago counts as
			// expired, one 3,600,000 ms ago does not.
			if ((now - install_time) > 24 * 60 * 60 * 1000) {
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(mContext, "Wave MultiTasker Trial Expired", duration);
				toast.show();

				// Clearing launchOnBoot makes later broadcasts skip doStartProx in onReceive.
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("launchOnBoot", false);
				editor.commit();
			} else {
				expired = false;
			}
		}
		return expired;
	}
}
