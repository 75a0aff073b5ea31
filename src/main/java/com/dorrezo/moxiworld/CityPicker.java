/*
 * Lets the user pick a city to add. Each edit of the entry field lists matching cities from the
 * local DbAdapter, then, after a short pause, schedules either a zip lookup (five digits with no
 * local match) or an online keyword search. Both searches run in LocationQueryHandler on the
 * Worker looper; their results are posted back through mUiHandler and appended to the list,
 * skipping names already shown. Scrolling to the end of a long list asks for the next keyword
 * page, and tapping a row looks up its location, stores it with addToMyCity and returns the new
 * row id to the caller.
 */
package com.dorrezo.moxiworld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrezo.moxiworld.WeatherAdapter.CityItem;

import java.util.ArrayList;
import java.util.Vector;

public class CityPicker extends ListActivity {
	private static final String TAG = "CityPicker";
	
	private static final int DIALOG_CITY_NOT_FOUND = 100;
	private static final int DIALOG_DUPL_CITY = 101;
	private static final int DIALOG_INVALID_ZIPCODE = 102;
	private static final int DIALOG_ADD_ERROR = 103;
	
	public static final int RESULT_CITY_DUPLICATED_ERROR = 1;
	

	/** Input Mode */
	private static final int INPUT_MODE_LOCATION_NAME = 0;
	private static final int INPUT_MODE_ZIP_CODE = 1;
	
	private static final int ONLINE_SEARCH_FLAG = 2;
	
	private static final int ONLINE_SEARCH_ZIP_CODE = 2;
	/**
	 * These are debounce delays: every text change cancels and reposts the pending search, so a
	 * lookup starts only after typing pauses this long, 1200 ms for a zip code and 400 ms for a
	 * city name.
	 */
	private static final long ONLINE_SEARCH_START_DELAY_MILLIS = 1200L;
	private static final long ONLINE_SEARCH_CITY_NAME_START_DELAY_MILLIS = 400L;
	
	

	
	/**
	 * Held while the list is filled from the database, while a queued keyword search reads and
	 * clears mIsLastScrollPos, and while online keyword results are merged.
	 */
	private static Object sLock = new Object();  

	
	private static final boolean mIsFileSearch = false;
	private int mInputMode;
	private boolean mIsKeyboardOpen;
	/**
	 * Set when scrolling reaches the end, so the next mKeyEntered run asks for the next page; any
	 * text change clears it.
	 */
	private boolean mIsLastScrollPos;
	/**
	 * Set just before onItemClick writes the chosen name into the entry field, so the text watcher
	 * skips the search that this change would otherwise start.
	 */
	private boolean mIsClickCityOnList;
	public TextView mListBackViewText;

	private ArrayAdapter<String> mAdapter;
	private EditText mTextView;
	private Runnable mKeyEntered;
	private Runnable mDelayedSearch;
	/**
	 * Kept in step with mAdapter: row i of the adapter shows item i of this list, and onItemClick
	 * reads both at the same position.
	 */
	private ArrayList<CityItem> mCityInfoList = new ArrayList<CityItem>();
	/**
	 * Holds the latest online keyword results, stored by onQueryKeywordChanged and read by the
	 * runnable it posts.
	 */
	private Vector<CityItem> strCityList;
	private UiHandler mUiHandler;
	private Worker mWorker;
	private LocationQueryHandler mLocationQueryHandler;
	private WeatherAdapter mWeatherAdapter;



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mIsKeyboardOpen = newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
		onKeyboardStateChanged(mIsKeyboardOpen);
	}
	
	/**
	 * With the keyboard closed, the field cannot take focus and its hint asks the user to open the
	 * keyboard.
	 */
	private void onKeyboardStateChanged(boolean isKeyboardOpen) {
		if(isKeyboardOpen){
			mTextView.setFocusableInTouchMode(true);
			mTextView.setHint(R.string.type_city_name_prompt);
		}else{
			mTextView.setFocusable(false);
			mTextView.setHint(R.string.open_keyboard_to_compose_message);
		}
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.app_name);
		setContentView(R.layout.citylist);

		mListBackViewText = (TextView)findViewById(android.R.id.empty);
		
		mTextView = (EditText) findViewById(R.id.auto_entry);
		
		mTextView.addTextChangedListener(new TextWatcher(){
			/* (non-Javadoc)
			 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
			 */
			public void afterTextChanged(Editable s) {
				// Every edit goes through startQuery, including one made by setText.
				startQuery(s.toString());
			}

			/* (non-Javadoc)
			 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
			 */
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			/* (non-Javadoc)
			 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
			 */
			public void onTextChanged(
					CharSequence s, int start, int before, int count) {
			}
		});
		
		Configuration config = getResources().getConfiguration();
		mIsKeyboardOpen = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
		onKeyboardStateChanged(mIsKeyboardOpen);
		mIsLastScrollPos=false;
		mIsClickCityOnList=false;
		
		
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		getListView().setAdapter(mAdapter);
		
		mUiHandler = new UiHandler(this, getListView());
		
		mWorker = new Worker("LocationFind");
		mLocationQueryHandler = new LocationQueryHandler(mWorker.getLooper());
		mWeatherAdapter = new WeatherAdapter();

		mKeyEntered = new Runnable(){
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				// Drops any other queued copy, so each posting starts at most one search.
				mUiHandler.removeCallbacks(this);

				if (Utils.isNetworkAvailable(CityPicker.this)){
					synchronized (sLock) {
						// A run scheduled by scrolling asks for the next page and clears the flag;
						// any other run starts a new keyword search with the current text.
						if(mIsLastScrollPos){
							mIsLastScrollPos=false;
							mLocationQueryHandler.startQueryNextCityKeyWord(mTextView.getText().toString());
						}else{
							mLocationQueryHandler.startQueryCityKeyWord(mTextView.getText().toString());
						}
					}
				}else{
					mUiHandler.showToast(getString(R.string.connection_failed));
				}
			}
		};
		
		mDelayedSearch = new Runnable(){
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				mUiHandler.removeCallbacks(this);

				if (Utils.isNetworkAvailable(CityPicker.this)){
					// The progress dialog is hidden again in onQueryCompleted.
					mUiHandler.showIndeterminateProgressDlg(null, getString(R.string.wait_finding));
					mLocationQueryHandler.startQueryLocation(mTextView.getText().toString());
				}else{
					mUiHandler.showToast(getString(R.string.connection_failed));
				}
			}
		};

		findViewById(R.id.button_find).setOnClickListener(new View.OnClickListener(){
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			public void onClick(View v) {
				// The button skips the debounce delay and treats the current text as a zip code or
				// location, whatever its form.
				mUiHandler.post(mDelayedSearch);
			}});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener(){
			/* (non-Javadoc)
			 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
			 */
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(totalItemCount!=0){
					// Paging happens only for a list of at least 100 rows, and only once the last
					// row is visible: with 100 rows, first visible 90 and 10 visible, 100 > 99
					// triggers it. onScroll fires repeatedly, but runKeyWordNextPageQuery reposts
					// rather than adds, which keeps this to one request per pause.
					if(totalItemCount>99){
						if (firstVisibleItem + visibleItemCount > totalItemCount-1){
							runKeyWordNextPageQuery(mTextView.getText().toString());
						}
					}
			}}

			/* (non-Javadoc)
			 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
			 */
			public void onScrollStateChanged(AbsListView view, int scrollState) {}});
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			public void onItemClick(
					AdapterView<?> av, View view, int position, long rowId) {
				BaseAdapter adapter = (BaseAdapter) av.getAdapter();
				String locationName = (String)adapter.getItem(position);
				
				// Read at the same position as the adapter row, which relies on the two lists
				// being kept in step.
				CityItem cityItem = mCityInfoList.get(position);
				
				// Set before setText, so the text change it causes does not start a new search.
				mIsClickCityOnList=true;
				mTextView.setText(locationName);
				mCityInfoList.clear();
				mAdapter.clear();
				// The list shrinks to the chosen city alone, keeping both lists at one entry.
				mCityInfoList.add(new CityItem(cityItem.getLocalCityName(), cityItem.getCityName()));
				mAdapter.add(locationName);
				
				ContentValues values = null;
				DbAdapter dbHelper = DbAdapter.getInstance(getApplication());

				try{
					// This lookup runs here on the UI thread, not through LocationQueryHandler.
					values = mWeatherAdapter.queryTimezoneLocation(cityItem.getCityName(), false);
				}catch (Exception e) {
					//if some exceptions occurred just returned values is null.
					Log.w(TAG, e.toString());
				}

				// A missing result or no city name means not found, and a city already stored is a
				// duplicate. A negative row id from addToMyCity is an add error; only a new row
				// ends the activity.
				if (values == null) {
					Log.w(TAG, "values is null");
					showDialog(DIALOG_CITY_NOT_FOUND);
				} else if (!values.containsKey("city")) {
					Log.w(TAG, "not conatainsKey KEY_LOCATION_NAME");
					showDialog(DIALOG_CITY_NOT_FOUND);
				} else if (dbHelper.isLocationExists(values.getAsString("city"))) {
					showDialog(DIALOG_DUPL_CITY);
				} else {
					long addedRowId = dbHelper.addToMyCity(values);
					if (addedRowId < 0) {
						showDialog(DIALOG_ADD_ERROR);
					} else {
						Intent i = new Intent();
						i.putExtra("_id", addedRowId);
						// The caller reads the new row id from "_id".
						setResult(RESULT_OK, i);
						finish();
					}
				}
			}});
	}

	public void startQuery(CharSequence text){
		// Any text change restarts paging from the first page.
		mIsLastScrollPos=false;
		if(mIsClickCityOnList){
			mIsClickCityOnList=false;
		}else{
			runServerQuery(text);
		}
	}
	
	/**
	 * Local-only variant: it needs at least two characters and refills both lists from the
	 * database. It schedules the zip lookup only for five digits with no local match and never
	 * starts a keyword search.
	 */
	public void runQuery(CharSequence text){
		if(text!=null){
			if(text.length()>=2){
				Cursor c;
				int nRes=0;
	
				mCityInfoList.clear();
				mAdapter.clear();
	
				DbAdapter dbHelper = DbAdapter.getInstance(getApplication());
	
				c = dbHelper.fetchAllCities(text);
				if (c != null){
					nRes = c.getCount();
					if((nRes > 0) && c.moveToFirst()){
						mInputMode = INPUT_MODE_LOCATION_NAME;
						do {
							String local_name = c.getString(c.getColumnIndex("city"));
							
							mCityInfoList.add(new CityItem(local_name, local_name));
							mAdapter.add(local_name);
						} while (c.moveToNext());
					}
					c.close();
				}
	
				if (nRes <= 0){
					boolean onlineSearchEnabled = false;
					// a five digit input is searched online as a zip code
					if(TextUtils.isDigitsOnly(text) && text.length() == 5){
						onlineSearchEnabled = true;
					}
	
					if (onlineSearchEnabled){
						mUiHandler.postDelayed(mDelayedSearch, ONLINE_SEARCH_START_DELAY_MILLIS);             
					}
				}
			}
		}
	}

	public void runServerQuery(CharSequence text){
		if(text!=null){
            int nRes = 0;
            
			// Shown in the empty list view until online keyword results arrive and
			// onQueryKeywordChanged replaces it.
			mListBackViewText.setText(getString(R.string.wait_finding));
            mCityInfoList.clear();
			mAdapter.clear();
			
			// The local database is queried only for two or more characters; empty or
			// one-character text goes straight to the online choice with nRes 0.
			if(text.length()>1){
				Cursor c;
	            DbAdapter dbHelper = DbAdapter.getInstance(getApplication());
	
	            c = dbHelper.fetchAllCities(text);
	            if (c != null){
		            nRes = c.getCount();
		            if((nRes > 0) && c.moveToFirst()){
		                mInputMode = INPUT_MODE_LOCATION_NAME;
		                synchronized(sLock){
			                do {
			                	String local_name = c.getString(c.getColumnIndex("city"));
			                	
		                		mCityInfoList.add(new CityItem(local_name, local_name));
		                		mAdapter.add(local_name);
		                } while (c.moveToNext());
		                }
		            }
		            c.close();
	            }
			}
            boolean onlineSearchEnabled = false;
            // a five digit input with no local match is searched online as a zip code
            if(TextUtils.isDigitsOnly(text)) {
                if(nRes == 0) {
                    if(text.length() == 5) {
                        onlineSearchEnabled = true;
                    }
                }
            }
            // A zip lookup still waiting was for the text before this change.
            mUiHandler.removeCallbacks(mDelayedSearch);
            // For example, "94043" with no local match waits 1200 ms for a zip lookup, while
            // "Par", or a "94043" already found locally, waits 400 ms for a keyword search.
            if (onlineSearchEnabled){
                mUiHandler.postDelayed(mDelayedSearch, ONLINE_SEARCH_START_DELAY_MILLIS);             
            }else{
            	mUiHandler.removeCallbacks(mKeyEntered);
            	mUiHandler.postDelayed(mKeyEntered, ONLINE_SEARCH_CITY_NAME_START_DELAY_MILLIS);
            }
		}
	}
	
	public void runKeyWordNextPageQuery(CharSequence text){
		if(text!=null){
			// Tells mKeyEntered to fetch the next page instead of a first page.
			mIsLastScrollPos=true;
			mUiHandler.removeCallbacks(mKeyEntered);
			mUiHandler.postDelayed(mKeyEntered, ONLINE_SEARCH_CITY_NAME_START_DELAY_MILLIS);	
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are created once and reused, so the message is filled in here on every
		// showing, using the text currently in the entry field.
		String inputCity = mTextView.getText().toString();
		AlertDialog dlg = (AlertDialog) dialog;
		switch (id) {
		case DIALOG_CITY_NOT_FOUND:
			dlg.setMessage(String.format(getString(R.string.city_not_found), inputCity));
			break;
		case DIALOG_DUPL_CITY:
			dlg.setMessage(String.format(getString(R.string.city_dupl_error), inputCity));
			break;
		case DIALOG_INVALID_ZIPCODE:
			dlg.setMessage(String.format(getString(R.string.city_invalid_zipcode), inputCity));
			break;
		case DIALOG_ADD_ERROR:
			dlg.setMessage(String.format(getString(R.string.internal_error), inputCity));
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		case DIALOG_CITY_NOT_FOUND:
		case DIALOG_DUPL_CITY:
		case DIALOG_INVALID_ZIPCODE:
		case DIALOG_ADD_ERROR:
			// All four alerts share one OK-only dialog whose empty message onPrepareDialog fills
			// in.
			dlg = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setPositiveButton(
					android.R.string.ok, null).setMessage("").create();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending searches are removed so none fires after destruction, and then the worker looper
		// is stopped.
		mUiHandler.removeCallbacks(mKeyEntered);
		mUiHandler.removeCallbacks(mDelayedSearch);
		mWorker.quit();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Its callbacks run on the Worker looper, so changes to the lists are posted to mUiHandler.
	 */
	class LocationQueryHandler extends AsyncLocationQueryHandler {

		LocationQueryHandler(Looper looper) {
			super(looper);
		}

		protected void onQueryCompleted(final ContentValues values) {
			mUiHandler.hideProgressDlg();
			if (values != null && values.containsKey("city")) {
				mInputMode = INPUT_MODE_ZIP_CODE;
				mUiHandler.post(new Runnable(){
					public void run(){
						String local_name = values.getAsString("city");
						CityItem city_item = new CityItem(local_name, local_name);
						boolean find = false;
						for(int i=0; i<mCityInfoList.size(); i++) {
							CityItem item = mCityInfoList.get(i);
							// A name already listed, for example from the local database, is not
							// added twice.
							if(local_name.compareTo(item.getCityName()) == 0) {
								find = true;
								Log.v(TAG,"find city is exist");
								break;
							}
						}
						if(!find) {
							mCityInfoList.add(city_item);
							mAdapter.add(local_name);
						}
			        	
					}
				});
			}
		}
		
		protected void onQueryKeywordChanged(Vector<CityItem>cityList, String keyword) {
			// Stored in a field that the posted runnable reads; a later result can replace it
			// before that runnable runs.
			strCityList = cityList;
			String inputedStr = mTextView.getText().toString();
			// Results for text the user has since changed are dropped: results for "Par" that
			// arrive after the field reads "Pari" are ignored.
			if(inputedStr.equals(keyword)){
				mUiHandler.post(new Runnable(){
					public void run(){
		            	synchronized(sLock){
		            		// Replaces the waiting text, so an empty list reads as no matches.
		            		mListBackViewText.setText(getString(R.string.no_matches));
		                	for(int i=0; i<strCityList.size(); i++) {
		                    	CityItem city_item = strCityList.get(i);
		    	                	boolean find = false;
		    						for(int j=0; j<mCityInfoList.size(); j++) {
		    							CityItem item = mCityInfoList.get(j);
		    							// Compares the new item's local name with each listed
		    							// item's city name; only unmatched items are appended, to
		    							// both lists together.
		    							if(city_item.getLocalCityName().compareTo(item.getCityName()) == 0) {
		    								find = true;
		    								Log.v(TAG,"find city is exist");
		    								break;
		    							}
		    						}
		    						if(!find){
			    	                	mCityInfoList.add(city_item);
			    	                	mAdapter.add(city_item.getLocalCityName()) ;
		    						}
		                    	}
		            	}
					}});
			}
		}
	}
}
