/*
 * Lets the user choose up to FAVS_MAX favorites from a list with two built-in entries, Home and
 * voice search, followed by installed packages that have a launcher icon, sorted by title.
 * onCreate binds to ProximityControl. When the service connects, its current favorites are read
 * and launchUI builds the list. Each tap toggles an entry in favoriteApps and its row highlight.
 * finishUI writes the list back to the service and closes the activity; it runs on Done, on a tap
 * on the background or outside the window, on pause, and on leaving the activity. Icons load on an
 * AsyncTask and are handed to the adapter, which uses the default launcher drawable until then.
 * loadAppsLaunchUI is a second layout: it lists apps passed in the intent and launches the one
 * tapped.
 */
package com.alnoro.wavemultitasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class FavoriteAppsSelectorActivity extends Activity{
	
	Intent mIntent = null ;
	Context mContext = null ;
	ListView mAppsList ;
	TextView favsCount = null;
	List<App> mApps ;
	AppListAdapter mAdapter ;
	int wc_count = 0 ;		// generic integer
	int result = -1 ; 			// generic return int
	int index = 0 ;				// generic index
	boolean highlight = false ;
	
	boolean showVoiceSearch = false ;
	
	int profile ;
	String title = "" ;
	/**
	 * Edited by taps and handed to the service in finishUI. It stays null until the service
	 * connects.
	 */
	ArrayList<App> favoriteApps ;
	
	static final int FAVS_MAX = 8 ;
	static final int FAVS_COLOR = 0x77febd26 ;
	
	Timer timer ;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState) ;
		
		mContext = this ;
		
		doStartProx() ;
		
		// create bind to background service
		// once service connects successful
		// call launch UI
		
		Log.d("Location OnCreate"," recent") ;
    }
    
	
	//*** Launch background Service ***//
		private void doStartProx() {
			// Without BIND_AUTO_CREATE this bind does not create the service, so the UI appears
			// only once ProximityControl is running.
			getApplicationContext().bindService(new Intent(getApplicationContext(), ProximityControl.class),mConnection, Context.BIND_ABOVE_CLIENT);
		}
		
		//*** Stop background Service ***//
		private void doStopProx() {
			Intent proxSenseIntent = new Intent(this, ProximityControl.class);
			
			stopService(proxSenseIntent);
		}
		
		//*** Connect / Disconnect to background Service***//
		private ServiceConnection mConnection = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder serv) {
				
				mProximityControl = ((ProximityControl.MyBinder)serv).getService() ;
							
				// A service that is bound but not yet running is initialized here before its
				// favorites are read.
				if(!mProximityControl.isRunning()){
					mProximityControl.setup() ; }
				
				favoriteApps = mProximityControl.getFavorites() ;
				
				
				// A null list is replaced so that size() and contains() in launchUI and getView
				// always have a list to work on.
				if(favoriteApps==null){
					favoriteApps = new ArrayList<App>() ;
				}
				
				//populate apps list here
				launchUI() ;
					
			}
		
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mProximityControl = null ;
				
			}
	
		};
		//End // Connect / Disconnect to background Service***//
	
		ProximityControl mProximityControl ;
		
		
		
	private void loadAppsLaunchUI(){	
		
		setContentView(R.layout.runningapp);
		
        mAppsList = (ListView) findViewById(R.id.appslist);
        // The launching intent must carry a Bundle under "recent apps" that holds a parcelable App
        // list under "recent".
        mApps = ( (Bundle)getIntent().getExtras().get("recent apps")).getParcelableArrayList("recent") ;
        mAdapter = new AppListAdapter(this) ; 
        
        mAdapter.setListItems(mApps) ;
        
        mAppsList.setAdapter(mAdapter) ;
        
        new LoadIconsTask().execute(mApps.toArray(new App[0]));
        
        mAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	 public void onItemClick(AdapterView<?> parent, 
                     final View view, int position, long id) {
        		 final App app = (App)parent.getItemAtPosition(position);
                 Intent i = new Intent( Intent.ACTION_MAIN);
                 
                 
                 // These made-up package names mark the built-in entries. They are compared
                 // ignoring case.
                 if(app.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Home")){
                	 i.addCategory(Intent.CATEGORY_HOME );
        			 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			 startActivity(i);
        		}
                else if (app.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Voice")){
                	voiceSearch() ;
                }
        		
            	else{
            		PackageManager manager = getPackageManager();
            		try {
        				// For a package with no launch intent, i is null and addCategory throws.
        				// The catch then shows the "not found" toast.
        				i = manager.getLaunchIntentForPackage(app.getPackageName());
        				i.addCategory(Intent.CATEGORY_LAUNCHER);
        				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				startActivity(i);
        			} catch (Exception e) {
        				Context context = getApplicationContext();
        				CharSequence text = "Error: " + app.getTitle()+ " not found";  
        				int duration = Toast.LENGTH_LONG;
        				Toast toast = Toast.makeText(context, text, duration);
        				toast.show() ;
        				e.printStackTrace();
        			}
            	}
                // The activity closes after every tap, whether or not the launch worked.
                finish() ;
        	} 
        	 
        });
             
        View v = findViewById(R.id.running_layout) ;
        
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finishUI() ;
				Log.d("on click layout", "  click  ");
			}
		});
	}
        
	private void launchUI(){
		setContentView(R.layout.favoritesselector) ;
		favsCount = (TextView) findViewById(R.id.txtFavsCount) ;
		mAppsList = (ListView) findViewById(R.id.appslist);
        
        // The list order is Home, then voice search, then the sorted installed apps. Passing true
        // below keeps system apps, so only the launcher-icon check filters them.
        mApps = new ArrayList<App>() ;
        
        // add home favorite
        App home = new App() ;
        home.setPackageName("com.AlnoRo.WaveControl.Home");
        home.setTitle(getString(R.string.Home));
        mApps.add(home) ;
        
        // add voice search favorite
        App voice = new App() ;
        voice.setPackageName("com.AlnoRo.WaveControl.Voice");
        voice.setTitle(getString(R.string.VoiceSeach));
        mApps.add(voice) ;
        
        
        mApps.addAll(loadInstalledApps(true)) ;
    
        
        mAdapter = new AppListAdapter(this) ;
        
        mAdapter.setListItems(mApps) ;
        
        mAppsList.setAdapter(mAdapter) ;		// fill list with all apps without icons
        
        // Rows first show the default image; the real icons replace it when the task finishes.
        new LoadIconsTask().execute(mApps.toArray(new App[0]));	// execute aSynch load icons for listed apps
        
        favsCount.setText(Integer.toString(favoriteApps.size())+ " / " +  Integer.toString(FAVS_MAX));
        
        mAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	 public void onItemClick(AdapterView<?> parent, 
                     final View view, int position, long id) {
        		 // An entry already in favorites is removed. Otherwise it is added only while
        		 // fewer than FAVS_MAX are held, so with 8 favorites a tap on a new entry changes
        		 // nothing.
        		 final App app = (App)parent.getItemAtPosition(position);
        		 
                 
        		 
        		 //if favorites contain
                 if(favoriteApps.contains(app)){
                	 // remove app
                	 favoriteApps.remove(app) ;
                	 //unhighlight
                	 view.setBackgroundColor(Color.TRANSPARENT);
                 }
                 
                 else if(favoriteApps.size()>=FAVS_MAX){ 
                	 //do nothing
                 }
                 
                 else{
                	 // add to favorites
                	 favoriteApps.add(app) ;
                	 //highlight
                	 view.setBackgroundColor(FAVS_COLOR);
                 }
                 
                 
                 // The counter is refreshed after every tap, for example "3 /  8".
                 favsCount.setText(Integer.toString(favoriteApps.size())+ " /  " +  Integer.toString(FAVS_MAX));
        	} 
        	 
        });
        
        View v = findViewById(R.id.running_layout) ;
        
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishUI() ;
				Log.d("on click layout", "  click  ");
			}
		});
        
        // Done saves the choices through finishUI and then closes.
        Button btnDone = (Button)findViewById(R.id.button_favs_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finishUI() ;
				
				
			}
		});
        
        
	}
	
 /** Load apps */
    private List<App> loadInstalledApps(boolean includeSysApps) {
        List<App> apps = new ArrayList<App>();

        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo packageInfo = packs.get(i);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            
            // This system-app filter applies only when includeSysApps is false.
            if (!includeSysApps && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM)) == ApplicationInfo.FLAG_SYSTEM ) {
                continue; 
            }
            
            String pkgName = appInfo.packageName;
            
            Drawable ico;
			try {
				// A package with no launch intent gets a null icon and is left out of the list.
				Intent itemp = packageManager.getLaunchIntentForPackage(pkgName);
				if(itemp!=null)
				ico = packageManager.getActivityIcon(itemp) ;
				else {ico = null ;}
			} catch (PackageManager.NameNotFoundException e) {
			
				ico=null ;
			}
			// only apps with a launcher icon are listed
			if(ico!=null){
            App app = new App();
            app.setTitle(packageInfo.applicationInfo.loadLabel(packageManager).toString());
            app.setPackageName(packageInfo.packageName);
            apps.add(app);
			}
        }
        
        // Titles are compared ignoring case. The built-in entries are added before this list, so
        // they stay at the top.
        Collections.sort(apps, new Comparator<App>() {
			@Override
			public int compare(App lhs, App rhs) {
            	return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });
        return apps;
    }
	
private class LoadIconsTask extends AsyncTask<App, Void, Void> {
	   
    @Override
    protected Void doInBackground(App... params) {
        // The map is keyed by package name. The two built-in entries get bundled drawables instead
        // of a package lookup.
        Map<String, Drawable> icons = new HashMap<String, Drawable>();
        String pkgName = "";
        Drawable ico = null;
        Intent i;
        PackageManager manager = getApplicationContext().getPackageManager();
        for (App app : params) {
            pkgName = app.getPackageName();
            ico = null;
            try {
                i = manager.getLaunchIntentForPackage(pkgName);
                if (i != null) {
                    ico = manager.getActivityIcon(i);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ERROR", "Unable to find icon for package '"
                        + pkgName + "': " + e.getMessage());
            }

            if (pkgName.equalsIgnoreCase("com.AlnoRo.WaveControl.Home")) {
                icons.put(app.getPackageName(), getResources().getDrawable(R.drawable.home_icon));
            } else if (pkgName.equalsIgnoreCase("com.AlnoRo.WaveControl.Voice")){
            	icons.put(app.getPackageName(), getResources().getDrawable(R.drawable.mic_icon));
            }
            else {
                icons.put(app.getPackageName(), ico);
            }
        }
        // The map is handed over on the background thread; rows redraw only when onPostExecute
        // calls notifyDataSetChanged on the UI thread.
        mAdapter.setIcons(icons);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    	mAdapter.notifyDataSetChanged();
    }
}
	
/**
 * Reads the activity's mApps and favoriteApps fields directly. setListItems replaces the
 * activity's mApps.
 */
public class AppListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    private Drawable mStdImg;
	    private Map<String, Drawable> mIcons;
	 
	    public class AppViewHolder {
	    	private TextView mTitle;
	        private ImageView mIcon;
	 
	        public void setTitle(String title) {
	        	mTitle.setText(title);
	        }
	 
	        public void setIcon(Drawable img) {
	            // A null drawable leaves the ImageView showing whatever image it already had.
	            if (img != null) {
	                mIcon.setImageDrawable(img);
	            }
	        }
	    }
	 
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
	    public long getItemId(int arg0) {
	        return arg0;
	    }
	 
	    @Override
	    public int getViewTypeCount() {
	        return 1;
	    }
	 
	    @Override
	    public int getItemViewType(int position) {
	        // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list does not pass these rows back
	        // for reuse.
	        return -1;
	    }
	 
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
	 
	        final App app = mApps.get(position);
	        holder.setTitle(app.getTitle());
	        
	        int color = 0xCCF3F3F3 ;
	        holder.mTitle.setTextColor(color);
	        
	        // if the favorites already contained app highlight
	        
	        convertView.setBackgroundColor(Color.TRANSPARENT);
	        
	        // The background is reset first, then set again if a favorite has the same package
	        // name, so a reused row does not keep an old highlight.
	        for(int i=0;i<favoriteApps.size();i++){
        		if(app.getPackageName() .equals(  favoriteApps.get(i).getPackageName())){        			
        			//highlight row
        			convertView.setBackgroundColor(FAVS_COLOR);
        			
        			
        		}
        	}
	        
	        // The default image is used when the icon map is not loaded yet or holds no icon for
	        // this package.
	        if (mIcons != null && mIcons.get(app.getPackageName()) != null) {
	            holder.setIcon(mIcons.get(app.getPackageName()));
	        } else {
	            holder.setIcon(mStdImg);
	        }
	        return convertView;
	    }
	 
	    public void setListItems(List<App> list) { 
	    	mApps = list; 
	    }
	 

	    public void setIcons(Map<String, Drawable> icons) {
	        mIcons = icons;
	    }
	 
	    public Map<String, Drawable> getIcons() {
	        return mIcons;
	    }
	}

	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	Rect dialogBounds = new Rect();
	// The decor view's hit rect is compared with the event's coordinates. An ACTION_DOWN outside
	// it closes the selector, and the event is still dispatched.
	getWindow().getDecorView().getHitRect(dialogBounds);
	
	if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
	    // clicked outside dialog
	    finishUI();
	}
	return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onPause() {
	super.onPause();
	// Pausing saves the choices and closes, so any way of leaving the screen ends the selection.
	finishUI();
	}
	
	@Override
	protected void onUserLeaveHint() {
		finishUI() ;
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds through the application context, the same context used to bind in doStartProx.
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}
	

	
	/**
	 * finishUI can run more than once, for example on leave-hint and then pause; each time it
	 * pushes the same list. While the service is disconnected, the choices are not passed on.
	 */
	private void finishUI() {
		if (timer != null) {
			timer.cancel();
			}
		if (mProximityControl != null)
			mProximityControl.setFavoriteApps(favoriteApps);
		finish() ;
		
	}
	
	private class launchTimer extends TimerTask {

		/**
		 * When scheduled, this runs finishUI on the Timer's own thread.
		 */
		@Override
		public void run() {	
			finishUI() ;
		}
		
	}
	
	//launch voice search 
	private void voiceSearch(){
	    PackageManager pm = getPackageManager();
	    // Looks for any activity that handles the web-search action and shows a toast when none
	    // exists.
	    List<ResolveInfo> activities = pm.queryIntentActivities(
	            new Intent("android.speech.action.WEB_SEARCH"), 0);
	    if (activities.size() == 0)
	    {
	    	Context context = getApplicationContext();
			CharSequence text = "Voice Search not found";  
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show() ;
	    }
	    else
	    {
	            Intent intent = new Intent("android.speech.action.WEB_SEARCH");
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);

	    }
	}

	
	 
}
