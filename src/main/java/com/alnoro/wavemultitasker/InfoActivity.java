/*
 * Shows an information screen with the installed app version, store links, a share chooser and a
 * feedback e-mail chooser. Creation reads the pro flag from the launching intent, then binds to
 * ProximityControl through the application context. On connection, non-pro users get the service's
 * ad shown, and leaving the screen hides it again. The screen is finished whenever it is paused,
 * left by the user, or touched outside the window's bounds. Destruction unbinds the same
 * connection.
 */
package com.alnoro.wavemultitasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class InfoActivity extends Activity
{
    /**
     * Set only while bound, from onServiceConnected; cleared again on disconnect, so callers must
     * null-check it.
     */
    ProximityControl mProximityControl;

    Intent mIntent = null;
    Context mContext = null;

    boolean notifyMode = false;
    boolean launchBackground = false;
    boolean launchOnBoot = false;
    boolean showVoiceSearch = false;
    boolean useCycle = true;

    /**
     * Comes from the launching intent and defaults to false; it controls the ad spacer, the
     * full-version row, and whether the ad is shown or hidden.
     */
    boolean isPro = false;


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mContext = this;

        Intent intent = this.getIntent();
        // A missing extra leaves the screen in its non-pro form.
        isPro = intent.getBooleanExtra( "com.AlnoRo.WaveMultiTasker.isPro", false );

        // Binding starts before the layout is built, but the connection callback arrives later on
        // the main thread, so the views exist by the time the ad is shown.
        doStartProx();

        launchUI();
    }

    /**
     * Reads five flags from the default shared preferences; when a key is absent, showVoiceSearch
     * and useCycle default to true and the rest to false.
     */
    private void loadPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        notifyMode = prefs.getBoolean( "notifyMode", false );
        launchBackground = prefs.getBoolean( "launchBackground", false );
        launchOnBoot = prefs.getBoolean( "launchOnBoot", false );
        showVoiceSearch = prefs.getBoolean( "showVoiceSearch", true );
        useCycle = prefs.getBoolean( "useCycle", true );
    }


    private void launchUI()
    {
        setContentView( R.layout.info );

        TextView tVersion = (TextView) findViewById( R.id.txtVersion );
        String version = "";
        try
        {
            // Flag 0 asks for no extra package details, because only the version name is read.
            PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            version = pInfo.versionName;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // On failure the version stays empty, so the label below shows just the localized
            // prefix.
            e.printStackTrace();
        }
        // Anonymous listeners may capture only final locals, so the feedback handler reads this
        // copy.
        final String fversion = version;

        if ( !this.isPro )
            findViewById( R.id.adviewspacer_info ).setVisibility( View.VISIBLE );

        tVersion.setText( this.getString( R.string.Version ) + version );

        View temp = findViewById( R.id.img_3 );
        temp.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Wave Control app
                String appPackageName = "com.AlnoRo.WaveControl";
                Intent marketIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) );
                // NO_HISTORY keeps the store screen out of the back stack, and
                // CLEAR_WHEN_TASK_RESET drops it when the task is relaunched from the launcher.
                marketIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                startActivity( marketIntent );
            }
        } );

        // The full-version row and its click handler exist only for non-pro users; pro users never
        // get a listener on that icon.
        if ( !this.isPro )
        {
            findViewById( R.id.layout_fullversion ).setVisibility( View.VISIBLE );

            View fullversion_icon = findViewById( R.id.img_4 );
            fullversion_icon.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Full Version app
                    String appPackageName = "com.AlnoRo.WaveMultiTasker";
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) );
                    marketIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                    startActivity( marketIntent );
                }
            } );
        }


        Button but_rate = (Button) findViewById( R.id.ButtonRate );
        Button but_feedback = (Button) findViewById( R.id.ButtonFBack );
        ImageButton but_share = (ImageButton) findViewById( R.id.ButtonShare );

        View around_icon = findViewById( R.id.img_1 );
        View sleep_icon = findViewById( R.id.img_2 );

        but_share.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String message = "Check out Wave MultiTasker for Android:\n\nhttps://play.google.com/store/apps/details?id=com.AlnoRo.WaveMultiTasker";

                Intent share = new Intent( Intent.ACTION_SEND );
                share.setType( "text/plain" );
                share.putExtra( Intent.EXTRA_TEXT, message );

                // Wrapping the intent in a chooser makes the user pick a target app every time,
                // instead of using a remembered default.
                startActivity( Intent.createChooser( share, "Share with..." ) );
            }
        } );

        but_rate.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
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

        but_feedback.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent emailIntent = new Intent( Intent.ACTION_SEND );

                emailIntent.setType( "plain/text" );
                emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL,
                                      new String[] { "feedback@app-developer.example" } );
                emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT,
                                      "Wave MultiTasker Feedback" );
                emailIntent.putExtra( android.content.Intent.EXTRA_TEXT,
                                      "Version: " + fversion + " \n\nYour Feedback:" );

                // Because the chooser title is empty, the system supplies its own heading.
                startActivity( Intent.createChooser( emailIntent, "" ) );
            }
        } );

        around_icon.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // AroundSound app
                String appPackageName = "com.AlnoRo.AroundSound";
                Intent marketIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) );
                marketIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                startActivity( marketIntent );
            }
        } );

        sleep_icon.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // SoundAsleep app
                String appPackageName = "com.AlnoRo.SoundAsleep";
                Intent marketIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) );
                marketIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                startActivity( marketIntent );
            }
        } );
    }


    private void finishUI()
    {
        // This single exit point is shared by the outside-touch check, onPause and
        // onUserLeaveHint.
        finish();
    }


    @Override
    public boolean dispatchTouchEvent( MotionEvent event )
    {
        // Get the size of the dialog so we can exit the activity when they touch the background
        Rect dialogBounds = new Rect();
        // The decor view's hit rectangle is the window content's area in its parent's coordinates.
        getWindow().getDecorView().getHitRect( dialogBounds );

        // Example: with bounds (0,0)-(600,800), a touch at (650,100) falls outside. It finishes
        // the activity only on ACTION_DOWN, so the later move and up events of the same gesture do
        // not trigger it again.
        if ( !dialogBounds.contains( (int) event.getX(), (int) event.getY() ) )
        {
            // Tapped outside so we finish the activity
            if ( MotionEvent.ACTION_DOWN == event.getAction() )
                finishUI();
        }
        // The event is still dispatched normally, so touches inside the window reach the views as
        // usual.
        return super.dispatchTouchEvent( event );
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Finishing on every pause means this screen never lingers behind other activities and is
        // rebuilt on each visit.
        finishUI();
    }


    @Override
    protected void onUserLeaveHint()
    {
        // The ad is hidden only if the service is connected and the user is not pro, which mirrors
        // the condition used to show it.
        if ( mProximityControl != null && !this.isPro )
            mProximityControl.hideAd();

        finishUI();
    }


    private void doStartProx()
    {
        Intent i = new Intent( getApplicationContext(), ProximityControl.class );

        // BIND_ABOVE_CLIENT without BIND_AUTO_CREATE does not create the service; the connection
        // arrives only once the service exists. The flag also ranks the service's importance above
        // this activity's.
        getApplicationContext().bindService( i, mConnection, Context.BIND_ABOVE_CLIENT );
    }


    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // Casting to the service's binder type assumes the service runs in this process and
            // returns a MyBinder.
            mProximityControl = ( (ProximityControl.MyBinder) service ).getService();
            if ( !isPro )
                mProximityControl.showAd();
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            mProximityControl = null;
        }
    };


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }


    @Override
    protected void onDestroy()
    {
        // Unbinding must use the same application context as bindService.
        getApplicationContext().unbindService( mConnection );
        super.onDestroy();
    }
}
