/*
 * Runs the main screen that shows saved cities' weather in two cursor-backed views: a grid list
 * and a one-city-at-a-time gallery, swapped by a ViewSwitcher. renewCursor gives one database
 * cursor to both adapters, and refreshCursor requeries it whenever the task listener or a
 * preference change reports new data. Update progress arrives from TaskController callbacks and
 * broadcasts, and UI work is posted through UiHandler. The view mode and selected position are
 * saved to preferences in onPause and restored in onStart. The context and options menus record a
 * row position in mItemPositionOnMenuClicked, and doMenuAction then acts on that row.
 */
package com.dorrezo.moxiworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.dorrezo.moxiworld.widget.WidgetProviderExt;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Both the grid and the gallery register this activity as their item-selected listener, but
 * onItemSelected and onNothingSelected do nothing, so selection is only read on demand through
 * getSelectedItemPosition.
 */
public class MainView extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
		AdapterView.OnItemSelectedListener {
	protected static final String TAG = "MainView";

	/**
	 * Request codes for startActivityForResult; only ACTIVITY_CITY_ADD has a branch in
	 * onActivityResult, and a settings result falls to the default case.
	 */
	private static final int ACTIVITY_CITY_ADD = 0;
	private static final int ACTIVITY_SETTINGS = 1;

	/**
	 * View modes double as ViewSwitcher child indices (list is child 0, detail is child 1), which
	 * switchView relies on when it calls showPrevious or showNext.
	 */
	private static final int VIEW_MODE_LIST = 0;
	private static final int VIEW_MODE_DETAIL = 1;

	/**
	 * Menu ids shared by the options menu and the context menu, both dispatched by doMenuAction;
	 * no id uses Menu.FIRST + 1.
	 */
	private static final int MENU_CITY_ADD = Menu.FIRST;
	private static final int MENU_CITY_REMOVE = Menu.FIRST + 2;
	private static final int MENU_CITY_REFRESH = Menu.FIRST + 3;
	private static final int MENU_CITY_LOCATION = Menu.FIRST + 4;
	private static final int MENU_SETTINGS = Menu.FIRST + 5;
	private static final int MENU_REFRESH_ALL = Menu.FIRST + 6;
	private static final int MENU_FLIP_ORIENTATION = Menu.FIRST + 7;
	private static final int MENU_CITY_WEBCAM = Menu.FIRST + 8;

	/**
	 * Sent as the z parameter of the geo URI in showMap.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 6;

	/**
	 * Right padding kept free in the grid so the overlay scrollbar does not cover the last column.
	 */
	private static final int DEFAULT_SCROLLBAR_WIDTH = 5;

	/**
	 * Divisor for the grid column count in onCreate: a 480-pixel-wide display gives 480 / 157 = 3
	 * columns, a 320-pixel one gives 2.
	 */
	private static final int GRID_ITEM_WIDTH = 157;

	private Animation mAniPushUpIn;
	private Animation mAniPushUpOut;
	private Animation mAniPushDownIn;
	private Animation mAniPushDownOut;

	private ViewSwitcher mViewSwitcher;
	private WorldListView mListView;
	private WorldDetailView mDetailView;
	private TextView mLastUpdatedView;

	private Worker mWorker;
	private UiHandler mUiHandler;

	private SharedPreferences mPrefs;

	/**
	 * Must be set before WorldListView is constructed, because its constructor reads this field.
	 */
	private int mGridViewNumColumns;

	/**
	 * Starts at 0 (list); also decides which adapter view getCursor, getItemCursor and
	 * getSelectedItemPosition read.
	 */
	private int mViewMode;
	/**
	 * -1 means no row; set by onCreateContextMenu and onPrepareOptionsMenu, and read by the
	 * refresh, delete, map and webcam actions.
	 */
	private int mItemPositionOnMenuClicked;
	
	/**
	 * Fallback banner whose visibility WorldAdListener toggles as ads arrive or fail.
	 */
	private View mDefaultAd;
	private AdView mAd;
	private static final int ADMOB_REQUEST_INTERVAL = 20;

	/**
	 * Receives update events from TaskController. Work that touches views or the cursor is posted
	 * to mUiHandler so it runs on the UI thread, while progress values are handed to
	 * mUiHandler.setProgress directly.
	 */
	private TaskListener mTaskListener = new TaskListener() {

		@Override
		public void myCityUpdated(long rowId, String locationName) {
			super.myCityUpdated(rowId, locationName);
			// Requerying the shared cursor redraws both adapters with the updated city row.
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshCursor();
				}
			});
		}

		@Override
		public void updateServiceCompleted(int errorCounts) {
			super.updateServiceCompleted(errorCounts);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					renewLastUpdated();
					setProgressBarVisibility(false);
				}
			});
		}

		@Override
		public void updateServiceProgressTick(float progressRate) {
			super.updateServiceProgressTick(progressRate);
			mUiHandler.setProgress(progressRate);
		}

		@Override
		public void updateServiceStarted() {
			super.updateServiceStarted();
			// A new update run starts the progress display at zero.
			mUiHandler.setProgress(0.0f);
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause. Only the time tick and connection
	 * failure actions have branches; the other registered actions pass through without effect.
	 * Broadcasts arriving while the activity finishes are logged and dropped.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (isFinishing()) {
				Log.w(TAG, "BroadcastReceiver.onReceive ignored - " + intent.toString());
				return;
			}

			String action = intent.getAction();

			// The system sends the time tick once a minute, so time-dependent content is redrawn
			// every minute.
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				mUiHandler.refreshView();
			} else if (action.equals(UpdateService.ACTION_UPDATE_SERVICE_CONNECTION_FAILED)) {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						setProgressBarVisibility(false);
					}
				});
				mUiHandler.showToast(getString(R.string.connection_failed));
			}
		}
	};

	/**
	 * Returns true for a handled id and false for any other, so unknown items reach no action.
	 * Row-based actions use the position captured when the menu was built, not the current
	 * selection.
	 */
	public boolean doMenuAction(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CITY_ADD:
			addCity();
			break;

		case MENU_CITY_REMOVE:
			// Deletion is confirmed in a dialog. On OK the row is deleted by id, the cursor is
			// rebuilt only if the delete succeeded, and both home-screen widget providers are
			// updated either way.
			new AlertDialog.Builder(MainView.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					R.string.menu_delete).setMessage(R.string.city_will_be_deleted).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							DbAdapter dbAdapter = DbAdapter.getInstance(getApplication());
							// getItemId gives Long.MIN_VALUE when the position maps to no row.
							if (dbAdapter.deleteMyCity(getItemId(mItemPositionOnMenuClicked))) {
								renewCursor();
							}
							WidgetProvider.WidgetUpdate(getApplicationContext());
							WidgetProviderExt.WidgetUpdate(getApplicationContext());
						}
					}).setNegativeButton(android.R.string.cancel, null).create().show();
			break;

		case MENU_SETTINGS:
			showSettings();
			break;

		case MENU_REFRESH_ALL:
			startService(new Intent(MainView.this, UpdateService.class)
					.setAction(UpdateService.ACTION_UPDATE_ALL));
			break;

		case MENU_CITY_REFRESH:
			// Asks UpdateService to refresh one city by passing its row id as the "_id" extra.
			startService(new Intent(MainView.this, UpdateService.class).setAction(
					UpdateService.ACTION_UPDATE_RID).putExtra("_id",
					getItemId(mItemPositionOnMenuClicked)));
			break;

		case MENU_CITY_LOCATION:
			showMap(mItemPositionOnMenuClicked);
			break;

		case MENU_CITY_WEBCAM:
			ShowWebCam(mItemPositionOnMenuClicked);
			break;
		case MENU_FLIP_ORIENTATION:
			// Any orientation other than landscape, including unspecified, becomes landscape; only
			// landscape flips back to portrait.
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	private void addCity() {
		Intent intent = new Intent(MainView.this, CityPicker.class);
		// onActivityResult handles the reply: on success it rebuilds the cursor and starts an
		// update for the new row.
		startActivityForResult(intent, ACTIVITY_CITY_ADD);
	}

	private void showSettings() {
		Intent intent = new Intent(MainView.this, Settings.class);
		startActivityForResult(intent, ACTIVITY_SETTINGS);
	}

	/**
	 * Builds a geo URI from the row's coordinates, for example latitude 37.5 and longitude 127.0
	 * give "geo:37.5,127.0?z=6". When either column is null it only logs a warning.
	 */
	private void showMap(int position) {
		Cursor cursor = getItemCursor(position);

		if (cursor.isNull(cursor.getColumnIndex("latitude")) == false
				&& cursor.isNull(cursor.getColumnIndex("longitude")) == false) {
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("geo:" + latitude + "," + longitude + "?z=" + DEFAULT_ZOOM_LEVEL));
			startActivity(intent);
		} else {
			Log.w(TAG, "latitude, longtude is not ready");
		}
	}

	private void ShowWebCam(int position) {
		// -1 means no row was captured. The coordinates go to WebCamView as strings made by
		// concatenation, so 37.5 becomes "37.5".
		if (position != -1) {
			Cursor cursor = getItemCursor(position);

			if (cursor.isNull(cursor.getColumnIndex("latitude")) == false
					&& cursor.isNull(cursor.getColumnIndex("longitude")) == false) {
				double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

				Intent intent = new Intent(this, WebCamView.class);
				intent.putExtra("latitude", latitude + "");
				intent.putExtra("longitude", longitude + "");
				startActivity(intent);
			} else {
				Log.w(TAG, "latitude, longtude is not ready");
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reset before anything else so no menu action can use a stale position.
		mItemPositionOnMenuClicked = -1;

		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setTitle(R.string.app_name);

		// Calculate grid column count
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Computed ahead of creating mListView, whose constructor applies this column count.
		mGridViewNumColumns = displayWidth / GRID_ITEM_WIDTH;

		setContentView(R.layout.main);

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
		mLastUpdatedView = (TextView) findViewById(R.id.text_last_updated);

		mListView = new WorldListView(this);
		registerForContextMenu(mListView);
		// Adapters start with no cursor; onStart fills them through renewCursor.
		mListView.setAdapter(new ListAdapter(this, R.layout.cityweather_row, null));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Tapping a grid cell opens the gallery at the same position, and tapping the
				// gallery returns to the grid at its position.
				switchView(VIEW_MODE_DETAIL, position, true);
			}
		});

		mDetailView = new WorldDetailView(this);
		registerForContextMenu(mDetailView);
		mDetailView.setAdapter(new DetailAdapter(this, R.layout.detail_view, null));
		mDetailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				switchView(VIEW_MODE_LIST, position, true);
			}
		});

		FrameLayout gridFrame = new FrameLayout(this);
		gridFrame.addView(mListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		FrameLayout detailFrame = new FrameLayout(this);
		detailFrame.addView(mDetailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// The list must be child 0 and the detail view child 1, matching VIEW_MODE_LIST and
		// VIEW_MODE_DETAIL. mViewMode starts at 0, and the child shown is set to agree with it
		// once both are added (adding at index 0 moves the displayed child on newer platforms).
		mViewSwitcher.addView(gridFrame, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mViewSwitcher.addView(detailFrame, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mViewSwitcher.setDisplayedChild(mViewMode);

		// UiHandler gets the switcher so it can act on the views from posted work.
		mUiHandler = new UiHandler(this, mViewSwitcher);
		mWorker = new Worker("WeatherUpdateWorker");

		// Removed again in onDestroy, so callbacks stop once the activity is gone.
		TaskController.getInstance(getApplication()).addListener(mTaskListener);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Lets onSharedPreferenceChanged react to the temperature unit, sort and update-policy
		// settings; unregistered in onDestroy.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		setTemperatureUnit(Settings.isCelsius(mPrefs));

		mAniPushDownIn = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
		mAniPushDownOut = AnimationUtils.loadAnimation(this, R.anim.push_down_out);
		mAniPushUpIn = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		mAniPushUpOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);

		// With automatic updates on, a recurring update is scheduled with FLAG_APP; otherwise the
		// FLAG_MANUAL schedule is cancelled.
		if (Settings.isAutomaticUpdates(mPrefs))
			UpdateService.schedule(this, Settings.DEFAULT_UPDATE_INTERVAL, false,
					UpdateService.FLAG_APP);
		else
			UpdateService.unschedule(this, UpdateService.FLAG_MANUAL);
		
		// The fallback banner may be absent from the layout; when present, tapping it opens a web
		// page in a new task.
		mDefaultAd = findViewById(R.id.default_ad);
		if (mDefaultAd != null) {
			mDefaultAd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("http://m.vendor.example"));
					startActivity(intent);
				}
			});
		}

		// Create an ad.
		mAd = (AdView) findViewById(R.id.ad);
		Log.i(TAG, "AdMob SDK Version : 20101109-ANDROID-3312276cc1406347");
		// The ad view may be absent from the layout. When present it is made visible and gets its
		// listener before the first ad is requested, then the refresh interval is set.
		if (mAd != null) {
			mAd.setVisibility(View.VISIBLE);
			mAd.setAdListener(new WorldAdListener());
			mAd.requestFreshAd();
			mAd.setRequestInterval(ADMOB_REQUEST_INTERVAL);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any running update and cancels the schedule that matches the current update
		// setting before the listeners are removed.
		stopService(new Intent(this, UpdateService.class));
		if (Settings.isAutomaticUpdates(mPrefs))
			UpdateService.unschedule(this, UpdateService.FLAG_APP);
		else
			UpdateService.unschedule(this, UpdateService.FLAG_MANUAL);

		TaskController.getInstance(getApplication()).removeListener(mTaskListener);

		mPrefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();

		mWorker.quit();

		// Both adapters hold the same cursor after renewCursor, so closing the one from the
		// current view closes it for both.
		Cursor cursor = getCursor();
		if (cursor != null)
			cursor.close();
		
		// Destroy the AdView.
		if (mAd != null) {
			mAd.cleanup();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// If an update is already running, progress is restored so the bar matches the service
		// after a restart.
		TaskController controller = TaskController.getInstance(getApplication());
		if (controller.isUpdateInProgress()) {
			mUiHandler.setProgress(controller.getCurrentUpdateRate());
		}

		// requery reactivates the cursor deactivated in onStop; if there is no cursor yet (first
		// start) or it was closed, a new one is fetched.
		if (refreshCursor() == false)
			renewCursor();

		// Restores the saved mode and position without animation; since mViewMode is 0 after
		// onCreate, a saved detail mode makes switchView call showNext.
		switchView(mPrefs.getInt(Settings.PREF_SAVED_VIEW_MODE, VIEW_MODE_LIST),
				mPrefs.getInt(Settings.PREF_SAVED_POSITION, AdapterView.INVALID_POSITION), false);
	}

	@Override
	protected void onStop() {
		// Deactivated rather than closed so onStart can bring it back with requery.
		Cursor cursor = getCursor();
		if (cursor != null)
			cursor.deactivate();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(UpdateService.ACTION_UPDATE_SERVICE_STARTED);
		filter.addAction(UpdateService.ACTION_UPDATE_SERVICE_FINISHED);
		filter.addAction(UpdateService.ACTION_UPDATE_SERVICE_ITEM_UPDATED);
		filter.addAction(UpdateService.ACTION_UPDATE_SERVICE_CONNECTION_FAILED);
		registerReceiver(mIntentReceiver, filter);

		renewLastUpdated();

		// The expired-city update starts 1500 ms after resume, and only when automatic updates are
		// on.
		if (Settings.isAutomaticUpdates(this)) {
			// Fire up the UpdateService after 1.5secs
			// to update expired cities
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startService(new Intent(MainView.this, UpdateService.class).setAction(
							UpdateService.ACTION_UPDATE_EXPIRED));
				}
			}, 1500);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(mIntentReceiver);
		setProgressBarVisibility(false);
		// Writes only when the mode or position differs from what is stored, so an unchanged
		// screen causes no commit.
		if (mPrefs.getInt(Settings.PREF_SAVED_VIEW_MODE, VIEW_MODE_LIST) != mViewMode
				|| mPrefs.getInt(Settings.PREF_SAVED_POSITION, AdapterView.INVALID_POSITION)
						!= getSelectedItemPosition()) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt(Settings.PREF_SAVED_VIEW_MODE, mViewMode);
			ed.putInt(Settings.PREF_SAVED_POSITION, getSelectedItemPosition());
			ed.commit();
		}
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The cast expects the menu to come from one of the two adapter views registered in
		// onCreate.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Each switcher child is a FrameLayout whose first child is the grid or gallery, so this
		// reads whichever view is showing.
		FrameLayout frame = (FrameLayout) mViewSwitcher.getCurrentView();
		AdapterView<?> adapterView = (AdapterView<?>) frame.getChildAt(0);
		CursorAdapter adapter = (CursorAdapter) adapterView.getAdapter();

		if (adapter == null) {
			Log.w(TAG, "failed to create contect menu - adapter is null");
			return;
		}

		// CursorAdapter.getItem moves the shared cursor to the row and returns it, so the reads
		// below see that city.
		Cursor cursor = (Cursor) adapter.getItem(adapterMenuInfo.position);
		if (cursor == null) {
			Log.w(TAG, "failed to create contect menu - cursor is null");
			return;
		}

		// The position is recorded only after the row is found, so a failed menu leaves the
		// previous value.
		mItemPositionOnMenuClicked = adapterMenuInfo.position;

		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("city")));
		menu.add(Menu.NONE, MENU_CITY_REFRESH, 0, R.string.menu_refresh);
		menu.add(Menu.NONE, MENU_CITY_REMOVE, 0, R.string.menu_delete);

		// The map item is always shown, but disabled when the coordinates are not yet known.
		if (cursor.isNull(cursor.getColumnIndex("latitude")) == false
				&& cursor.isNull(cursor.getColumnIndex("longitude")) == false) {
			menu.add(Menu.NONE, MENU_CITY_LOCATION, 0, R.string.menu_show_in_map);
		} else {
			Log.w(TAG, "latitude, longtude is not ready");
			MenuItem item = menu.add(Menu.NONE, MENU_CITY_LOCATION, 0, R.string.menu_show_in_map);
			item.setEnabled(false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every open because the items depend on the mode: list mode offers add and
		// refresh-all, detail mode offers webcam and refresh of the shown city, and settings is
		// always present.
		menu.clear();

		if (mViewMode == VIEW_MODE_LIST) {
			menu.add(Menu.NONE, MENU_CITY_ADD, 0, R.string.menu_add).setIcon(R.drawable.ic_menu_add);
			menu.add(Menu.NONE, MENU_REFRESH_ALL, 0, R.string.menu_refresh).setIcon(
					R.drawable.ic_menu_refresh);
		} else {
			menu.add(Menu.NONE, MENU_CITY_WEBCAM, 0, R.string.menu_webcam).setIcon(
					R.drawable.ic_menu_webcam);
			menu.add(Menu.NONE, MENU_CITY_REFRESH, 0, R.string.menu_refresh).setIcon(
					R.drawable.ic_menu_refresh);
		}

		menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.menu_settings).setIcon(
				R.drawable.ic_menu_preferences);
		// In detail mode this makes refresh and webcam act on the city in view.
		mItemPositionOnMenuClicked = getSelectedItemPosition();

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The superclass result is ignored; doMenuAction alone decides whether the item was
		// handled.
		super.onMenuItemSelected(featureId, item);

		return doMenuAction(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// deal with back key event on detail view
		if (keyCode == KeyEvent.KEYCODE_BACK && mViewMode == VIEW_MODE_DETAIL) {
			Cursor cursor = getCursor();
			if (cursor != null && cursor.getCount() > 0) {
				switchView(VIEW_MODE_LIST, getSelectedItemPosition(), true);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Do nothing.
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}

	/**
	 * Changes the child only when the mode differs. Because there are exactly two children,
	 * showPrevious from detail reaches the list and showNext from list reaches detail. Passing
	 * false clears the animations, as onStart does on restore. Focus and selection are applied
	 * even when the mode is unchanged.
	 */
	private void switchView(int viewMode, int position, boolean animation) {
		if (viewMode != mViewMode) {
			mViewMode = viewMode;

			if (mViewMode == VIEW_MODE_LIST) {
				if (animation) {
					mViewSwitcher.setInAnimation(mAniPushDownIn);
					mViewSwitcher.setOutAnimation(mAniPushDownOut);
				} else {
					mViewSwitcher.setInAnimation(null);
					mViewSwitcher.setOutAnimation(null);
				}
				mViewSwitcher.showPrevious();
			} else {
				if (animation) {
					mViewSwitcher.setInAnimation(mAniPushUpIn);
					mViewSwitcher.setOutAnimation(mAniPushUpOut);
				} else {
					mViewSwitcher.setInAnimation(null);
					mViewSwitcher.setOutAnimation(null);
				}
				mViewSwitcher.showNext();
			}
		}
		mViewSwitcher.getCurrentView().requestFocus();
		// Applies the selection to the view now shown, so the grid and gallery stay on the same
		// city.
		setSelection(position);
	}

	/**
	 * Ignores INVALID_POSITION and clamps to the last row, so a saved position of 7 with 5 rows
	 * selects 4. The selection is skipped when it already matches.
	 */
	private void setSelection(int position) {
		Cursor cursor = getCursor();
		if (cursor != null && position != AdapterView.INVALID_POSITION) {
			FrameLayout frame = (FrameLayout) mViewSwitcher.getCurrentView();
			AdapterView<?> adapterView = (AdapterView<?>) frame.getChildAt(0);

			if (adapterView != null && adapterView.getSelectedItemPosition() != position) {
				adapterView.setSelection(Math.min(position, cursor.getCount() - 1));
			}
		}
	}

	/**
	 * Returns the cursor of the adapter for the current mode, or null when there is no adapter
	 * yet.
	 */
	private Cursor getCursor() {
		AdapterView<?> adapterView = null;
		if (mViewMode == VIEW_MODE_LIST) {
			adapterView = mListView;
		} else {
			adapterView = mDetailView;
		}

		if (adapterView != null) {
			CursorAdapter adapter = (CursorAdapter) adapterView.getAdapter();
			if (adapter != null) {
				return adapter.getCursor();
			}
		}

		return null;
	}

	/**
	 * Returns the shared cursor moved to the given row. Any exception during the lookup is logged
	 * and yields null.
	 */
	private Cursor getItemCursor(int position) {
		Cursor cursor = null;
		try {
			AdapterView<?> adapterView = null;
			if (mViewMode == VIEW_MODE_LIST) {
				adapterView = mListView;
			} else {
				adapterView = mDetailView;
			}
			CursorAdapter adapter = (CursorAdapter) adapterView.getAdapter();
			cursor = (Cursor) adapter.getItem(position);
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			return null;
		}

		return cursor;
	}

	/**
	 * Long.MIN_VALUE marks no row, both when the lookup fails and when the cursor is still before
	 * its first row.
	 */
	private long getItemId(int position) {
		Cursor itemCursor = getItemCursor(position);
		if (itemCursor == null || itemCursor.isBeforeFirst()) {
			return Long.MIN_VALUE;
		}
		return itemCursor.getLong(itemCursor.getColumnIndex("_id"));
	}

	private int getSelectedItemPosition() {
		AdapterView<?> adapterView = null;
		if (mViewMode == VIEW_MODE_LIST) {
			adapterView = mListView;
		} else {
			adapterView = mDetailView;
		}

		return (adapterView != null ? adapterView.getSelectedItemPosition()
				: AdapterView.INVALID_POSITION);
	}

	/**
	 * Returns false when there is no usable cursor, so callers such as onStart know to fetch a new
	 * one with renewCursor.
	 */
	private boolean refreshCursor() {
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed())
			return false;
		return cursor.requery();
	}

	/**
	 * Captures the selected position before closing the old cursor, then fetches all cities sorted
	 * by the current settings. The new cursor goes to both adapters, and the old selection is
	 * restored, clamped to the new row count. An empty result opens the city picker. A missing
	 * DbAdapter finishes the activity, and a failed query returns early.
	 */
	private void renewCursor() {
		int oldPosition = getSelectedItemPosition();

		Cursor oldCursor = getCursor();
		if (oldCursor != null) {
			oldCursor.close();
		}

		DbAdapter dbAdapter = DbAdapter.getInstance(getApplication());
		if (dbAdapter != null) {
			Cursor cursor = null;
			try {
				cursor = dbAdapter.fetchAllMyCities(Settings.getSortField(MainView.this),
						Settings.isSortOrderDescending(MainView.this));
			} catch (Exception e) {
				Log.w(TAG, "DbAdapter instance might be deleted:" + e.toString());
				e.printStackTrace();
				return;
			}
			CursorAdapter listAdapter = (CursorAdapter) mListView.getAdapter();
			CursorAdapter detailAdapter = (CursorAdapter) mDetailView.getAdapter();

			// Giving the same cursor to both adapters keeps grid and gallery positions aligned row
			// for row.
			listAdapter.changeCursor(cursor);
			detailAdapter.changeCursor(cursor);

			if (cursor != null && cursor.getCount() > 0) {
				setSelection(Math.min(oldPosition, cursor.getCount() - 1));
			} else {
				addCity();
			}
		} else {
			Log.w(TAG, "failed to getInstance of DB");
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		// On success, the list is rebuilt and the new row, identified by its "_id" extra (-1 if
		// absent), is updated. On cancel the activity finishes if there are no cities, since
		// renewCursor opens the picker again whenever the list is empty.
		case (ACTIVITY_CITY_ADD):
			if (intent != null && resultCode == RESULT_OK) {
				renewCursor();
				startService(new Intent(this, UpdateService.class).setAction(
						UpdateService.ACTION_UPDATE_RID).putExtra("_id",
						intent.getLongExtra("_id", -1)));
			} else {
				Cursor cursor = getCursor();
				if (cursor == null) {
					Log.w(TAG, "cursor is null");
				} else {
					Log.w(TAG, "cursor count:" + cursor.getCount());
				}

				if (cursor == null || cursor.getCount() < 1) {
					Log.w(TAG, "dispatch BackKey Event");
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both adapters get the unit so the grid and gallery show the same scale.
	 */
	private void setTemperatureUnit(boolean isCelsius) {
		ListAdapter listAdapter = (ListAdapter) mListView.getAdapter();
		DetailAdapter detailAdapter = (DetailAdapter) mDetailView.getAdapter();

		listAdapter.setTemperatureUnit(isCelsius);
		detailAdapter.setTemperatureUnit(isCelsius);
	}

	/**
	 * A stored value of 0 means no update has run and shows the never-updated text. Otherwise the
	 * time is formatted with the system date pattern and time pattern joined by a space.
	 */
	private void renewLastUpdated() {
		if (mLastUpdatedView != null) {
			DbAdapter dbAdapter = DbAdapter.getInstance(getApplication());
			long millis = dbAdapter.getLastUpdatedMillis();
			if (millis != 0) {
				Date date = new Date(millis);
				Log.i(TAG, "outputDateFormat:" + Utils.getSystemDateFormat(this) + " "
						+ Utils.getSystemTimeFormat(this));
				SimpleDateFormat outputDateFormat = new SimpleDateFormat(Utils
						.getSystemDateFormat(this)
						+ " " + Utils.getSystemTimeFormat(this));
				mLastUpdatedView.setText(getString(R.string.last_updated_fmt, outputDateFormat
						.format(date)));
			} else {
				mLastUpdatedView.setText(R.string.never_updated);
			}
		}
	}

	/**
	 * A unit change updates the adapters and requeries so the values redraw. A sort change
	 * rebuilds the cursor, and in detail mode first stores list mode at position 0 so the next
	 * onStart shows the top of the grid. An update-policy change stops the service, then schedules
	 * or cancels updates as at startup.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (Settings.PREF_TEMP_UNIT.equals(key)) {
			// temperature unit setting is updated
			setTemperatureUnit(Settings.isCelsius(prefs));
			refreshCursor();
		} else if (Settings.PREF_SORT_BY.equals(key) || Settings.PREF_SORT_ORDER.equals(key)) {
			if (mViewMode == VIEW_MODE_DETAIL) {
				Log.d(TAG, "viewMode changed to ListView, curPosition changed to 0");
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putInt(Settings.PREF_SAVED_VIEW_MODE, VIEW_MODE_LIST);
				ed.putInt(Settings.PREF_SAVED_POSITION, 0);
				ed.commit();
			}
			renewCursor();
		} else if (Settings.PREF_UPDATE_POLICY.equals(key)) {
			stopService(new Intent(this, UpdateService.class));
			if (Settings.isAutomaticUpdates(prefs))
				UpdateService.schedule(this, Settings.DEFAULT_UPDATE_INTERVAL, false,
						UpdateService.FLAG_APP);
			else
				UpdateService.unschedule(this, UpdateService.FLAG_MANUAL);

		}
	}

	/**
	 * Grid for list mode; the column count comes from mGridViewNumColumns, computed from the
	 * display width in onCreate.
	 */
	private class WorldListView extends GridView {

		public WorldListView(Context context) {
			super(context);

			setNumColumns(mGridViewNumColumns);
			setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			setGravity(Gravity.CENTER);
			setSelector(R.drawable.list_selector_background);
			setDrawSelectorOnTop(true);
			setFocusableInTouchMode(true);
			setOnItemSelectedListener(MainView.this);
			setSoundEffectsEnabled(true);
			setPadding(0, 0, DEFAULT_SCROLLBAR_WIDTH, 0);
			setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}

	}

	/**
	 * Gallery for detail mode, showing one city per item with 1 pixel between items.
	 */
	private class WorldDetailView extends Gallery {

		public WorldDetailView(Context context) {
			super(context);

			setFocusableInTouchMode(true);
			setOnItemSelectedListener(MainView.this);
			setHorizontalFadingEdgeEnabled(false);
			setSpacing(1);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * Consumes every fling without calling the superclass, so swipes do not scroll the
		 * gallery; the city changes through keys or taps instead.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
		
	}
	
	/**
	 * Hides the fallback banner when any ad arrives and shows it when the first request fails. A
	 * failed refresh leaves the banner as it is, so the last ad stays up.
	 */
	public class WorldAdListener extends SimpleAdListener
	{
		@Override
		public void onFailedToReceiveRefreshedAd (AdView adView)
		{
			super.onFailedToReceiveRefreshedAd(adView);
		}
		
		@Override
		public void onReceiveRefreshedAd (AdView adView)
		{
			if (mDefaultAd != null) {
				mDefaultAd.setVisibility(View.GONE);
			}
			super.onReceiveRefreshedAd(adView);
		}

		@Override
		public void onFailedToReceiveAd (AdView adView)
		{
			if (mDefaultAd!= null) {
				mDefaultAd.setVisibility(View.VISIBLE);
			}
			super.onFailedToReceiveAd(adView);
		}
		
		@Override
		public void onReceiveAd (AdView adView)
		{
			if (mDefaultAd!= null) {
				mDefaultAd.setVisibility(View.GONE);
			}
			super.onReceiveAd(adView);
		}
	}
}
