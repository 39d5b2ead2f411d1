/*
 * Lets the user pick up to eight favorite launch targets and hands them to the ProximityControl
 * service. onCreate binds to the service; once connected, the service is set up if not running,
 * its favorites list is fetched and launchUI lists two pseudo entries, Home and Voice Search, then
 * installed apps with launcher icons sorted by title. Icons load on a background task. Taps toggle
 * favorites; finishUI writes the list back and closes. A second builder, loadAppsLaunchUI, shows
 * recent apps from the intent and launches the chosen one.
 */
package com.AlnoRo.WaveMultiTaskerLibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import com.alnoro.wavemultitasker.App;
import com.alnoro.wavemultitasker.ProximityControl;
import com.alnoro.wavemultitasker.R;

public class FavoriteAppsSelectorActivity extends Activity {
	
	Intent mIntent = null;
	Context mContext = null;
	TextView favsCount = null;
	ListView mAppsList;
	List<App> mApps;
	AppListAdapter mAdapter;
	ProximityControl mProximityControl;
	/**
	 * Upper bound on favoriteApps.size(); taps on unselected rows do nothing once it is reached.
	 */
	static final int FAVS_MAX = 8;
	/**
	 * ARGB with alpha 0x77, so highlighted rows stay partly transparent.
	 */
	static final int FAVS_COLOR = 0x77FEBD26;

	int result = -1;
	Timer timer;
	int index = 0;
	boolean highlight = false;
	boolean showVoiceSearch = false;
	String title = "";
	int profile;
	/**
	 * List object obtained from the service in onServiceConnected; taps edit it directly and
	 * finishUI passes it back through setFavoriteApps.
	 */
	ArrayList<App> favoriteApps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		doStartProx();

		Log.d("Location OnCreate", " recent");

	}

	private void doStartProx() {
		Intent i = new Intent(getApplicationContext(), ProximityControl.class);
		// Binds through the application context, so onDestroy unbinds through the same context;
		// BIND_ABOVE_CLIENT ranks the service as more important than this client.
		getApplicationContext().bindService(i, mConnection, Context.BIND_ABOVE_CLIENT);
	}

	private void doStopProx() {
		Intent i = new Intent(this, ProximityControl.class);
		stopService(i);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			mProximityControl = ((ProximityControl.MyBinder) service).getService();
			// setup() is called only when the service does not report itself running, so opening
			// this screen does not set it up a second time.
			if (mProximityControl.isRunning() == false) {
				mProximityControl.setup();
			}
			favoriteApps = mProximityControl.getFavorites();
			// A null result becomes an empty list so size(), contains() and add() below always
			// have a list to work on.
			if (favoriteApps == null) {
				favoriteApps = new ArrayList<App>();
			}
			launchUI();
		}

		public void onServiceDisconnected(ComponentName className) {
			mProximityControl = null;
		}
	};

	private void loadAppsLaunchUI() {
		setContentView(R.layout.runningapp);
		mAppsList = (ListView) findViewById(R.id.appslist);
		// Precondition: the launching intent carries a Bundle extra named "recent apps" that holds
		// a parcelable App list under "recent".
		Bundle bundle = (Bundle) getIntent().getExtras().get("recent apps");
		mApps = bundle.getParcelableArrayList("recent");
		mAdapter = new AppListAdapter(this);
		mAdapter.setListItems(mApps);
		mAppsList.setAdapter(mAdapter);
		new LoadIconsTask().execute(mApps.toArray(new App[0]));

		mAppsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				App item = (App) adapterView.getItemAtPosition(position);
				Intent i = new Intent(Intent.ACTION_MAIN);

				// home command
				if (item.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Home")) {
					i.addCategory(Intent.CATEGORY_HOME);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);

					// voice search command
				} else if (item.getPackageName().equalsIgnoreCase("com.AlnoRo.WaveControl.Voice")) {
					voiceSearch();
				} else { // if not home or voice search
					PackageManager manager = getPackageManager();

					try {
						// For a package without a launcher activity this returns null; the
						// exception from addCategory, like a failed start, ends in the catch below
						// and the user sees a toast.
						i = manager.getLaunchIntentForPackage(item.getPackageName());
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);

						// If APP not found
					} catch (Exception ex) {
						Context context = getApplicationContext();
						CharSequence text = "Error: " + item.getTitle() + " not found";
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						ex.printStackTrace();
					}
				}
				// The screen closes after any tap, whether or not the launch worked.
				finish();

			}
		});

		// Intercept if click/touch outside of app selector
		View v = findViewById(R.id.running_layout);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishUI();
				Log.d("on click layout", "  click  ");
			}
		});

	}

	private class LoadIconsTask extends AsyncTask<App, Void, Void> {

		@Override
		protected Void doInBackground(App... params) {
			// Icons are keyed by package name, which is how getView looks them up.
			Map<String, Drawable> icons = new HashMap<String, Drawable>();
			PackageManager manager = getApplicationContext().getPackageManager();

			for (App info : params) {

				String pkgName = info.getPackageName();
				Intent i;
				Drawable ico;
				try {
					i = manager.getLaunchIntentForPackage(pkgName);
					ico = null;
					if (i != null) {
						ico = manager.getActivityIcon(i);
					}
				} catch (NameNotFoundException e) {
					Log.e("ERROR", "Unable to find icon for package '" + pkgName + "': " + e.getMessage());
					ico = null;
				}

				// Pseudo entries get bundled drawables; real apps keep whatever was found,
				// possibly null, and getView then falls back to the default image.
				if (pkgName.equalsIgnoreCase("com.AlnoRo.WaveControl.Home")) {
					icons.put(info.getPackageName(), getResources().getDrawable(R.drawable.home_icon));
				} else if (pkgName.equalsIgnoreCase("com.AlnoRo.WaveControl.Voice")) {
					icons.put(info.getPackageName(), getResources().getDrawable(R.drawable.mic_icon));
				} else {
					icons.put(info.getPackageName(), ico);
				}
			}
			// The map is attached from the worker thread, but the list redraws only in
			// onPostExecute on the UI thread.
			mAdapter.setIcons(icons);
			return null;
		}

		@Override
		protected void onPostExecute(Void feed) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void launchUI() {
		setContentView(R.layout.favoritesselector);
		favsCount = (TextView) findViewById(R.id.txtFavsCount);

		mAppsList = (ListView) findViewById(R.id.appslist);

		// Rebuilt on each call, with the two pseudo entries ahead of the sorted installed apps.
		mApps = new ArrayList<App>();

		App pseudoApp;

		// pseudo apps
		pseudoApp = new App();
		pseudoApp.setPackageName("com.AlnoRo.WaveControl.Home");
		pseudoApp.setTitle(getString(R.string.Home));
		mApps.add(pseudoApp);

		pseudoApp = new App();
		pseudoApp.setPackageName("com.AlnoRo.WaveControl.Voice");
		pseudoApp.setTitle(getString(R.string.VoiceSeach));
		mApps.add(pseudoApp);

		// user and non user apps
		mApps.addAll(loadInstalledApps(true));

		mAdapter = new AppListAdapter(this);
		mAdapter.setListItems(mApps);
		mAppsList.setAdapter(mAdapter);

		new LoadIconsTask().execute(mApps.toArray(new App[0]));

		// Shows, for example, "3 / 8" when three favorites are already stored.
		favsCount.setText(Integer.toString(favoriteApps.size()) + " / " + Integer.toString(FAVS_MAX));

		mAppsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				App item = (App) adapterView.getItemAtPosition(position);

				// contains() and remove() rely on App equality, while getView highlights rows by
				// comparing package names.
				if (favoriteApps.contains(item)) {
					// remove from list
					favoriteApps.remove(item);
					// deselect
					view.setBackgroundColor(Color.TRANSPARENT);
				
				} else if (favoriteApps.size()<FAVS_MAX) {
					// select
					favoriteApps.add(item);
					// set highlight color
					view.setBackgroundColor(FAVS_COLOR);	
				}

				// Refreshed after every tap, including a tap that changed nothing because eight
				// are already chosen.
				favsCount.setText(Integer.toString(favoriteApps.size()) + " /  " + Integer.toString(FAVS_MAX));
			}
		});

		// Intercept if click/touch outside of app selector
		View v = findViewById(R.id.running_layout);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishUI();
				Log.d("on click layout", "  click  ");
			}
		});

		Button done = (Button) findViewById(R.id.button_favs_done);
		done.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishUI();

			}
		});
	}

	// build the list of Apps to display
	private List<App> loadInstalledApps(boolean includeSysApps) {

		List<App> apps = new ArrayList<App>();
		PackageManager packageManager = this.getPackageManager();

		List<PackageInfo> packs = packageManager.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			final ApplicationInfo a = p.applicationInfo;
			// With includeSysApps true every package passes; otherwise packages with the
			// FLAG_SYSTEM bit set are skipped.
			if (includeSysApps || ((a.flags & ApplicationInfo.FLAG_SYSTEM) != 1)) {
				
				String pkgName = a.packageName;
				Intent itemp;
				Drawable ico = null;
				try {
					itemp = packageManager.getLaunchIntentForPackage(pkgName);
					if (itemp != null) {
						ico = packageManager.getActivityIcon(itemp);
					}
				} catch (NameNotFoundException e) {

				}
				
				// Only packages with a launch intent and a resolvable activity icon are listed, so
				// packages without a launcher entry drop out.
				if (ico != null){
					App app = new App();

					app.setTitle(p.applicationInfo.loadLabel(packageManager).toString());
					app.setPackageName(p.packageName);
					apps.add(app);
				}
			}
		}

		// Case-insensitive title order, so "camera" sorts before "Clock".
		Collections.sort(apps, new Comparator<App>() {
			public int compare(App lhs, App rhs) {
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		});

		return apps;
	}

	/**
	 * Can run more than once while the activity closes, for example from the Done button and then
	 * onPause; each run pushes the current list again while the service is still bound.
	 */
	private void finishUI() {

		if (timer != null) {
			timer.cancel();
		}

		if (mProximityControl != null)
			mProximityControl.setFavoriteApps(favoriteApps);
		finish();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		// Only a press that starts outside the window's hit rectangle closes the selector; the
		// event still goes on to normal dispatch.
		if (!dialogBounds.contains((int) event.getX(), (int) event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN) {
			finishUI();
		}
		return super.dispatchTouchEvent(event);
	}

	private class launchTimer extends TimerTask {
		@Override
		public void run() {
			finishUI();

		}
	}

	// ////////////////////////////// LIST ADAPTATER

	public class AppListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Map<String, Drawable> mIcons;
		private Drawable mStdImg;

		public AppListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

			// Rows whose icon has not loaded or is null show this default image.
			mStdImg = context.getResources().getDrawable(R.drawable.ic_launcher);
		}

		public int getCount() {
			return mApps.size();
		}

		public Object getItem(int position) {
			return mApps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views keep their child views in an AppViewHolder tag; the background is reset to
		 * transparent first so a reused row does not keep an old highlight.
		 */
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
			holder.mTitle.setTextColor(0xCCF3F3F3);

			convertView.setBackgroundColor(Color.TRANSPARENT);

			// Matching is by package name; the loop runs through the whole list even after a
			// match, setting the same color again.
			for (int i = 0; i < favoriteApps.size(); i++) {

				if (app.getPackageName().equals(favoriteApps.get(i).getPackageName())) {
					// set highlight color
					convertView.setBackgroundColor(FAVS_COLOR);
				}
			}
			if (mIcons != null && (mIcons.get(app.getPackageName()) != null)) {
				holder.setIcon(mIcons.get(app.getPackageName()));
				
			} else {
				holder.setIcon(mStdImg);
			}
			return convertView;
		}

		public void setListItems(List<App> list) {
			// Replaces the activity's mApps field itself, the same list getCount, getItem and
			// getView read.
			mApps = list;
		}

		public void setIcons(Map<String, Drawable> icons) {
			mIcons = icons;
		}

		public Map<String, Drawable> getIcons() {
			return mIcons;
		}

		public class AppViewHolder {
			private TextView mTitle;
			private ImageView mIcon;

			public void setTitle(String title) {
				mTitle.setText(title);
			}

			public void setIcon(Drawable img) {
				// A null drawable leaves the image already in the row.
				if (img != null) {
					mIcon.setImageDrawable(img);
				}
			}
		}

		public int getItemViewType(int position) {
			// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle these
			// rows and getView usually inflates a fresh one.
			return -1;
		}

		public int getViewTypeCount() {
			return 1;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, such as the screen turning off or another activity appearing, saves favorites
		// and closes the selector.
		finishUI();
	}
	
	@Override 
	protected void onUserLeaveHint(){
		finishUI();
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds through the application context that doStartProx bound with.
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}
	
	
	private void voiceSearch(){
		PackageManager pm = getPackageManager();
		// Queries for a handler first so startActivity is called only when some activity accepts
		// the WEB_SEARCH action.
		List<ResolveInfo> activities = pm.queryIntentActivities( new Intent("android.speech.action.WEB_SEARCH"), 0);
		if (activities.size() == 0){
			Context context = getApplicationContext();
			CharSequence text = "Voice Search not found";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			
		}else{
			//start voice search
	
			Intent intent = new Intent("android.speech.action.WEB_SEARCH");
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			}
	}

}
