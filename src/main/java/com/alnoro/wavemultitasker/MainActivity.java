/*
 * Acts as the launcher entry point that checks a one-day trial and then starts or reattaches to
 * the ProximityControl service. On creation it loads two preferences and records or compares the
 * install time. An expired trial shows a purchase dialog instead of binding. Otherwise the
 * activity binds with auto-create and, once connected, passes the pro flag and either opens
 * UIActivity for a service already running, or starts the service and opens the UI unless
 * launching in the background. The activity finishes itself after the connection is handled.
 */
package com.alnoro.wavemultitasker;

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
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class MainActivity extends Activity
{

    private ProximityControl mProximityControl = null;

    private boolean isPro = false;

    private boolean launchBackground = false;
    /**
     * Identifies the ongoing notification when the service is made foreground.
     */
    private static int NOTIFICATION_ID = 111;
    private boolean notifyMode = false;
    /**
     * Becomes true once the connection callback runs; onResume uses it to reopen the UI.
     */
    private boolean isBound = false;

    Context mContext;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mContext = getApplicationContext();

        loadPreferences();

        // An expired trial skips binding entirely, leaving only the purchase dialog on screen.
        if ( !checkTrialExpired() )
            doStartProx();
    }


    private boolean checkTrialExpired()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        long install_time = prefs.getLong( "install_time", 0 );
        // A stored 0 means no install time has been recorded yet. The current time is saved, so
        // the first run measures a gap of zero.
        if ( install_time == 0 )
        {
            // this record does not exist so installing for the first time
            SharedPreferences.Editor editor = prefs.edit();
            install_time = System.currentTimeMillis();
            editor.putLong( "install_time", install_time );
            // commit writes synchronously, so the install time is persisted before the comparison
            // below.
            editor.commit();
        }

        boolean trialExpired = false;
        long now = System.currentTimeMillis();
        long trial_period = 86400000; // 1 day

        // Example: if now is 90,000,000 ms after install_time, that exceeds 86,400,000, so the
        // dialog opens and true is returned. At exactly one day the trial is still valid.
        if ( ( now - install_time ) > trial_period )
        {
            // User has passed the trial period, prompt with purchase or exit.
            launchPurchaseDialog();
            trialExpired = true;
        }

        return trialExpired;
    }


    private void doStartProx()
    {
        Intent i = new Intent( getApplicationContext(), ProximityControl.class );
        i.putExtra( "isPro", isPro );

        // BIND_AUTO_CREATE creates the service if needed. The binding belongs to the application
        // context, so it outlives this activity's finish().
        getApplicationContext().bindService( i, mConnection, Context.BIND_AUTO_CREATE );
    }


    private void doStopProx()
    {
        stopService( new Intent( this, ProximityControl.class ) );
    }


    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            mProximityControl = ( (ProximityControl.MyBinder) service ).getService();

            mProximityControl.setIsPro( isPro );

            isBound = true;

            // A running service means the user started it earlier; only the UI is reopened and
            // startProxService is skipped.
            if ( mProximityControl.isRunning() )
            {
                // User has started the service & left it in the background so bring up the UI
                LaunchUI();
            }
            else
            {
                // Start the foreground service
                startProxService();

                if ( !launchBackground )
                    LaunchUI();
            }

            // Finish the activity
            finish();
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            mProximityControl = null;
            isBound = false;
        }
    };



    private void startProxService()
    {
        int icon = R.drawable.status_bar;
        CharSequence tickerText = "Wave MultiTasker";

        CharSequence contentTitle = "Wave MultiTasker";

        CharSequence contentText = this.getString( R.string.TapToReLaunch );

        // Tapping the notification relaunches this activity like the launcher icon; that rebinds,
        // finds the service running and reopens the UI.
        Intent notificationIntent = new Intent( this, MainActivity.class );
        notificationIntent.setAction( Intent.ACTION_MAIN );
        notificationIntent.addCategory( Intent.CATEGORY_LAUNCHER );
        Context tContext = getApplicationContext();
        PendingIntent contentIntent = PendingIntent.getActivity( tContext, 0, notificationIntent, 0 );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( this );
        builder.setAutoCancel( false );
        builder.setTicker( tickerText );
        builder.setContentTitle( contentTitle );
        builder.setContentText( contentText );
        builder.setSmallIcon( icon );
        builder.setContentIntent( contentIntent );
        builder.setOngoing( true );
        builder.setNumber( 1 );
        Notification notification = builder.build();

        if ( notifyMode )
        {
            // Start it as a foreground service
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            mProximityControl.startForeground( NOTIFICATION_ID, notification );
        }
        else
        {
            // Start it as a normal service
            Intent i = new Intent( this, ProximityControl.class );
            i.putExtra( "com.AlnoRo.WaveMultiTasker.isPro", isPro );

            // An explicitly started service keeps running after the binding ends, unlike a service
            // that is only bound.
            startService( i );

            CharSequence text = "Wave MultiTasker Started";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText( this, text, duration );
            toast.show();
        }
        // setup runs in both branches, after the service has been started.
        mProximityControl.setup();

    }


    private void LaunchUI()
    {
        // Start UI activity
        Intent intentUI = new Intent( getBaseContext(), UIActivity.class );
        intentUI.putExtra( "com.AlnoRo.WaveMultiTasker.isPro", isPro );
        startActivity( intentUI );
    }


    private void loadPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        // If the key is absent, foreground mode with a notification is the default.
        notifyMode = prefs.getBoolean( "notifyMode", true );
        launchBackground = prefs.getBoolean( "launchBackground", false );
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        if ( isBound )
            LaunchUI();
    }


    private void launchPurchaseDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder( this ).create();

        // Setting Dialog Title
        alertDialog.setTitle( "Trial Period Expired" );

        // Setting Dialog Message
        alertDialog.setMessage( "The trial period for Wave MultiTasker has ended.\n\nIf you like" +
                                        " how the app works, please purchase the full version.\n\nThanks for the support!" );

        // Setting Play Store Button
        alertDialog.setButton( "Play Store", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                String appPackageName = "com.AlnoRo.WaveMultiTasker";
                Intent marketIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) );
                marketIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                startActivity( marketIntent );
            }
        } );

        // Setting Close Button
        alertDialog.setButton2( "Close", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                CharSequence text = "Wave MultiTasker Stopped";
                int duration = Toast.LENGTH_LONG;

                // The application context is used so the toast can still show while the activity
                // is finishing.
                Toast toast = Toast.makeText( mContext, text, duration );
                toast.show();

                finish();
                // Killing the process ends every component in it, including any service running in
                // this process.
                android.os.Process.killProcess( android.os.Process.myPid() );
            }
        } );

        // Showing Alert Message
        alertDialog.show();
    }


}
