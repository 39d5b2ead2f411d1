/*
 * Shows a list of apps and launches the one the user taps, then closes itself. The list comes
 * either from a parcelable list in the launching intent or from the device's running tasks via
 * loadRecentApps. Extra rows for Home and voice search are appended under flag-dependent rules.
 * Those rows are recognised later by their made-up package names, both in the click handler and in
 * LoadIconsTask. Icons are fetched on a background thread and swapped in when ready. The activity
 * finishes on pause, on leaving, on a touch outside its window, on a tap on its root layout, or
 * after 2000 ms in highlight mode, and it broadcasts UI_EXIT whenever it stops.
 */
package com.alnoro.wavemultitasker;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RecentAppsActivity extends Activity {

    /**
     * The adapter has no list of its own and reads this field directly, so whatever setListItems
     * or launchUI assigns here is what the list shows.
     */
    ListView mAppsList;
    List<App> mApps;
    AppListAdapter mAdapter;
    Intent mIntent = null;
    Context mContext = null;

    int wc_count = 0;
    int result = -1;
    int profile;
    /**
     * Zero-based row position drawn in the highlight colour when highlight is true. For example, 2
     * colours the third row.
     */
    int index = 0;
    /**
     * Highlight mode shows the list without the Voice and Home extras (for a bundled list),
     * colours row index, hides the ad spacer and closes after 2000 ms.
     */
    boolean highlight = false;
    boolean showVoiceSearch = false;
    boolean favorites = false;
    boolean isPro = false;
    /**
     * Set only when the bundled list arrives empty and a placeholder row is added. It suppresses
     * the extra rows in loadAppsLaunchUI.
     */
    boolean fail = false;
    String title = "";
    /**
     * Action of the local broadcast sent from onStop, carrying the boolean extra "exit" set to
     * true.
     */
    public static final String UI_EXIT = "com.AlnoRo.WaveMultiTasker.UI_EXIT";
    /**
     * Created only in highlight mode on the bundled-list path. finishUI cancels it when non-null.
     */
    Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        index = getIntent().getIntExtra("index", 0);
        title = getIntent().getStringExtra("title");

        favorites = getIntent().getBooleanExtra("favorites", false);
        highlight = getIntent().getBooleanExtra("highlight", false);
        showVoiceSearch = getIntent().getBooleanExtra("com.AlnoRo.WaveMultiTasker.Voice", false);
        isPro = getIntent().getBooleanExtra("com.AlnoRo.WaveMultiTasker.isPro", false);

        // The list may arrive as a Bundle stored under "recent apps" whose "recent" entry is a
        // parcelable ArrayList of App. Without that bundle the list is built from running tasks
        // instead.
        Bundle b = (Bundle) getIntent().getExtras().get("recent apps");
        if(b != null) {



            mApps = b.getParcelableArrayList("recent");

            // One-shot timer. launchTimer calls finishUI 2000 ms after creation, on the Timer's
            // own thread.
            if(highlight){
                this.timer = new Timer();
                timer.schedule(new launchTimer(), 2000);
            }
            // An empty list gets a single placeholder whose package name and title are both the
            // FavoritesError string. Tapping it has no launch intent to use, so it ends in the
            // error toast in the click handler.
            if(mApps.size() == 0){
                App a = new App();
                a.setPackageName(getResources().getString(R.string.FavoritesError));
                a.setTitle(getResources().getString(R.string.FavoritesError));
                mApps.add(a);
                fail = true;
            }

            loadAppsLaunchUI();
        } else {
            launchUI();
        }


    }


    /**
     * Delivered through LocalBroadcastManager, so only receivers registered with it in this
     * process see the exit notice.
     */
    private void announceUIExit(){
        Intent exitIntent = new Intent(UI_EXIT);
        exitIntent.putExtra("exit", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(exitIntent);
    }



    /**
     * Builds the UI from the bundled list. Extra rows are appended to that same list object before
     * it is handed to the adapter.
     */
    private void loadAppsLaunchUI(){
        this.setContentView(R.layout.runningapp);

        // Non-pro users see the ad spacer, except in highlight mode.
        if(isPro == false){
        	if(highlight){
        		
        	} else {
        		View spacer = findViewById(R.id.adviewspacer);
        		spacer.setVisibility(View.VISIBLE);
        	}
        }
        
        mAppsList = (ListView) findViewById(R.id.appslist);
        
        // With a highlight or placeholder list no rows are added. Otherwise Voice is added on
        // request and Home is added unless favorites is set.
        if(highlight || fail){
        	
        } else {
        	
        
        if(showVoiceSearch){
        	App voiceSearch = new App();
	        voiceSearch.setPackageName("com.AlnoRo.WaveControl.Voice");
	        voiceSearch.setTitle(getString(R.string.VoiceSeach));
	        mApps.add(voiceSearch);
        }
        if(favorites == false){
        	App home = new App();
        	home.setPackageName("com.AlnoRo.WaveControl.Home");
        	home.setTitle(getString(R.string.Home));
        	mApps.add(home);
        }
        
        }

        mAdapter = new AppListAdapter(this);
        mAdapter.setListItems(mApps);
        mAppsList.setAdapter(mAdapter);

        // The array is taken after all rows are appended, so Home and Voice also get icons from
        // the task.
        new LoadIconsTask().execute(mApps.toArray(new App[0]));

        // Each tap resolves to Home, voice search or a normal package launch, and the activity
        // finishes afterwards whatever the outcome.
        mAppsList.setOnItemClickListener(

                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            final int position, long id) {
                        final App app = (App) parent.getItemAtPosition(position);
                        Intent i = new Intent(Intent.ACTION_MAIN);

                        if(app.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Home")){
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                        } else if(app.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Voice")){
                            voiceSearch();
                        } else {
                            final PackageManager manager = getPackageManager();

                            try {
                                // getLaunchIntentForPackage returns null for a package with no
                                // launcher entry. The following addCategory then throws, which
                                // lands in the generic catch and shows the not-found toast.
                                i = manager.getLaunchIntentForPackage(app.getPackageName());
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Exception e) {
                                // The toast uses the application context because finish() runs
                                // right after and the toast must outlast this activity.
                                Context context = getApplicationContext();
                                CharSequence text = "Error: " + app.getTitle() + " not found";
                                int duration = Toast.LENGTH_LONG;
                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                                e.printStackTrace();
                            }
                        }
                        finish();

                    }
                });

        // A tap on the root layout outside any row closes the list.
        View v = findViewById(R.id.running_layout);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishUI();
                Log.d("on click layout", "  click  ");
            }
        });

    }

    /**
     * Fallback path when no bundle was passed. The list comes from running tasks with system apps
     * included. Voice is appended unless highlight is on, and Home is appended in every case,
     * ignoring favorites.
     */
    private void launchUI(){

        this.setContentView(R.layout.runningapp);

        if(isPro == false){
        	if(highlight){
        		
        	} else {
        		View spacer = findViewById(R.id.adviewspacer);
        		spacer.setVisibility(View.VISIBLE);
        	}
        }

        mAppsList = (ListView) findViewById(R.id.appslist);

        // true keeps system apps. loadRecentApps still drops launchers, this app and packages
        // without a launcher icon.
        mApps = loadRecentApps(this, true);
        if(highlight){
        	
        } else {
        
        
        if(showVoiceSearch){
        	App voiceSearch = new App();
	        voiceSearch.setPackageName("com.AlnoRo.WaveControl.Voice");
	        voiceSearch.setTitle(getString(R.string.VoiceSeach));
	        mApps.add(voiceSearch);
        }
        }
        App home = new App();
        home.setPackageName("com.AlnoRo.WaveControl.Home");
        home.setTitle(getString(R.string.Home));
        mApps.add(home);

        mAdapter = new AppListAdapter(this);
        mAdapter.setListItems(mApps);
        mAppsList.setAdapter(mAdapter);

        new LoadIconsTask().execute(mApps.toArray(new App[0]));

        mAppsList.setOnItemClickListener(

                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            final int position, long id) {
                        final App app = (App) parent.getItemAtPosition(position);
                        Intent i = new Intent(Intent.ACTION_MAIN);

                        if(app.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Home")){
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                        } else if(app.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Voice")){
                            voiceSearch();
                        } else {
                            final PackageManager manager = getPackageManager();

                            try {
                                i = manager.getLaunchIntentForPackage(app.getPackageName());
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Exception e) {
                                Context context = getApplicationContext();
                                CharSequence text = "Error: " + app.getTitle() + " not found";
                                int duration = Toast.LENGTH_LONG;
                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                                e.printStackTrace();
                            }
                        }
                        finish();

                    }
                });

        View v = findViewById(R.id.running_layout);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishUI();
                Log.d("on click layout", "  click  ");
            }
        });

    }

    @Override
    public void onStop(){
        // The exit broadcast goes out before the superclass stop handling, each time the activity
        // stops.
        announceUIExit();
        super.onStop();
    }

    /**
     * Runs on the Timer thread, not the main thread, and just closes the activity through
     * finishUI.
     */
    private class launchTimer extends TimerTask {
        public void run() {

            finishUI();
        }
    }

    // also the recent apps that ProximityControl cycles through
    static List<App> loadRecentApps(Context context, boolean includeSysApps) {

        final List<App> mApps = new ArrayList<App>();

        PackageManager packageManager = context.getPackageManager();

        ActivityManager actManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 8 tasks. Each task's base activity supplies the package name.
        List<ActivityManager.RunningTaskInfo> packs = actManager.getRunningTasks(8);
        for (int i = 0; i < packs.size(); i++) {
            ActivityManager.RunningTaskInfo t = packs.get(i);
            ComponentName c = t.baseActivity;

            String package_name = c.getPackageName();

            try {
                if (package_name != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            package_name, 0);
                    ApplicationInfo a = packageInfo.applicationInfo;
                    // System apps are dropped only when includeSysApps is false.
                    if (!includeSysApps && (a.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
                        continue;

                    String pkgName = a.packageName;
                    Drawable ico = null;
                    try {
                        // A package without a launch intent keeps ico null and is skipped at the
                        // check below. A NameNotFoundException skips it too.
                        Intent itemp = packageManager.getLaunchIntentForPackage(pkgName);
                        if (itemp != null) {
                            ico = packageManager.getActivityIcon(itemp);
                        } 
                      
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    if (ico == null
                            || packageInfo.applicationInfo.loadLabel(
                            packageManager).toString() == null)
                        continue;
                    App app = new App();

                    String title = packageInfo.applicationInfo.loadLabel(
                            packageManager).toString();
                    Log.d("Recent Apps", title);
                    app.setTitle(title);
                    app.setPackageName(package_name);

                    // Skip this app itself, launchers and system shells
                    if (title.contains("Wave MultiTasker")
                            || title.contains("Launcher")
                            || title.contains("TouchWiz")
                            || title.contains("Sense")
                            || package_name.contains("com.sec.android")) {
                    } else {
                        // Duplicates are not removed: two tasks from the same package give two
                        // entries.
                        mApps.add(app);
                    }

                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        // Sorted by title ignoring case, so "camera" comes before "Maps".
        Collections.sort(mApps, new Comparator<App>() {

            public int compare(App lhs, App rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });
        return mApps;
    }



    /**
     * Treats each running process name as a package name. A process whose name is not an installed
     * package throws NameNotFoundException, which is logged and skipped. No icon check is made
     * here, unlike loadRecentApps.
     */
    private List<App> loadRunningProcesses(boolean includeSysApps) {
        final List<App> mApps = new ArrayList<App>();

        PackageManager packageManager = getPackageManager();
        ActivityManager actManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> packs = actManager
                .getRunningAppProcesses();
        for (int i = 0; i < packs.size(); i++) {
            ActivityManager.RunningAppProcessInfo t = packs.get(i);
            try {
                ApplicationInfo a = packageManager.getApplicationInfo(
                        t.processName, PackageManager.GET_META_DATA);
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        a.packageName, 0);

                // Same system-app filter as loadRecentApps.
                if (!includeSysApps && (a.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
                    continue;
                if (packageInfo.applicationInfo.loadLabel(packageManager)
                        .toString() == null)
                    continue;

                App app = new App();

                Log.d("Recent Apps Activity", a.loadLabel(packageManager)
                        .toString());
                app.setTitle(a.loadLabel(packageManager).toString());

                app.setPackageName(a.packageName);

                mApps.add(app);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(mApps, new Comparator<App>() {

            public int compare(App lhs, App rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });
        return mApps;
    }

    /**
     * Backs the ListView with the activity's mApps. The icon map starts null and is filled later
     * by LoadIconsTask.
     */
    public class AppListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Drawable mStdImg;
        private Map<String, Drawable> mIcons;

        public AppListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mStdImg = context.getResources().getDrawable(R.drawable.ic_launcher);
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public Object getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position doubles as its id, since rows carry no stable key.
            return position;
        }

        /**
         * Recycles row views through the AppViewHolder stored in the view tag, so findViewById
         * runs only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row, null);

                holder = new AppViewHolder();
                holder.mTitle = (TextView) convertView.findViewById(R.id.apptitle);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.appicon);
                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }

            App app = mApps.get(position);
            holder.setTitle(app.getTitle());
            // Colours are set only in highlight mode. Otherwise rows keep whatever text colour the
            // row layout gives them.
            if(highlight){
            	
            	if(position == index){
            		holder.mTitle.setTextColor(0xFF00DDFF);
            		Log.d("title color change", app.getTitle());
            	} else {
            		holder.mTitle.setTextColor(0xCCF3F3F3);
            	}
            }
            
            // Until the icon task publishes its map, and for any package whose map entry is
            // missing or null, the default launcher drawable is used.
            if (mIcons != null) {
                if (mIcons.get(app.getPackageName()) != null) {
                    holder.setIcon(mIcons.get(app.getPackageName()));
                } else {
                    holder.setIcon(mStdImg);
                }
            } else {
                holder.setIcon(mStdImg);
            }
            return convertView;
        }

        /**
         * Replaces the activity's mApps field, which is the list getCount, getItem and getView
         * read.
         */
        public void setListItems(List<App> list) {
            mApps = list;
        }

        public class AppViewHolder {
            private TextView mTitle;
            private ImageView mIcon;

            public void setTitle(String title) {
                mTitle.setText(title);
            }

            /**
             * A null drawable leaves the ImageView's current image unchanged.
             */
            public void setIcon(Drawable img) {
                if (img != null) {
                    mIcon.setImageDrawable(img);
                }
            }
        }

        // below two methods are for LoadIcons AsyncTask
        public void setIcons(Map<String, Drawable> icons) {
            // Called from the background thread. The list only redraws once onPostExecute calls
            // notifyDataSetChanged on the main thread.
            mIcons = icons;
        }

        public Map<String, Drawable> getIcons() {
            return mIcons;
        }

    }

    /**
     * Builds a package-name-to-icon map for the given rows off the main thread and hands it to the
     * adapter, then refreshes the list.
     */
    private class LoadIconsTask extends AsyncTask<App, Void, Void> {

        @Override
        protected Void doInBackground(App... apps) {
            Map<String, Drawable> icons = new HashMap<String, Drawable>();
            PackageManager manager = getApplicationContext().getPackageManager();
            for (App app : apps) {
                String pkgName = app.getPackageName();
                Drawable ico = null;
                try {
                    // Rows whose package has no launch intent, such as the Home, Voice or
                    // placeholder rows, keep ico null here.
                    Intent i = manager.getLaunchIntentForPackage(pkgName);
                    if (i != null) {
                        ico = manager.getActivityIcon(i);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("ERROR",
                            "Unable to find icon for package '" + pkgName + "': "
                                    + e.getMessage());
                }
                // The Home and Voice rows get bundled drawables instead of a looked-up icon. Every
                // other row stores its looked-up icon, which may be null and then falls back to
                // the default in getView.
                if (pkgName.equalsIgnoreCase("com.AlnoRo.WaveControl.Home")) {
                    icons.put(app.getPackageName(), getResources().getDrawable(R.drawable.home_icon));
                } else if (pkgName
                        .equalsIgnoreCase("com.AlnoRo.WaveControl.Voice")) {
                    icons.put(app.getPackageName(), getResources().getDrawable(R.drawable.mic_icon));
                } else {
                    icons.put(app.getPackageName(), ico);
                }
            }

            mAdapter.setIcons(icons);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread after doInBackground, so the new icon map becomes visible
            // here.
            mAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Shared exit path for the timer, outside touches, pause, leave hint and layout taps.
     * Cancelling the timer stops a pending launchTimer from firing after the activity has already
     * finished.
     */
    private void finishUI(){
    	if(timer != null){
    		timer.cancel();
    	}
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Compares the touch point against the decor view's hit rectangle. An ACTION_DOWN outside
        // it closes the activity, and the event is still passed on to the normal dispatch.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())
                && event.getAction() == MotionEvent.ACTION_DOWN) {

            finishUI();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
       // Finishing on pause means the list never stays behind once another window takes the
       // foreground.
       finishUI();
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves by their own action, for example pressing Home, and closes
        // the list at once.
        finishUI();
    }

    /**
     * Launches the first activity that handles the web search action in a new task, or shows a
     * toast when no activity resolves it.
     */
    private void voiceSearch(){

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(
                        "android.speech.action.WEB_SEARCH"), 0);
        if (activities.size() == 0) {
            Context context = getApplicationContext();
            CharSequence text = "Voice Search not found";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();

        } else {
        	Intent i = new Intent("android.speech.action.WEB_SEARCH");
        	
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


}
