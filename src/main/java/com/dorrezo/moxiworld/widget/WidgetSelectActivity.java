/*
 * Lets the user pick one my-city in a spinner and tick which saved cities the widgets show,
 * writing each choice straight to DbAdapter. The spinner is backed by mCityList, which
 * loadCitiesList rebuilds using the user's sort settings. The checkbox list is backed by a cursor
 * that WriteQueryforCheckedCity swaps in after each change. Choosing a spinner item marks that row
 * as both def_city and widget-checked, tapping a list row flips its widget_checked flag, and both
 * paths re-query the list. On pause both widget providers are asked to refresh.
 */
package com.dorrezo.moxiworld.widget;

import android.app.Activity;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrezo.moxiworld.DbAdapter;
import com.dorrezo.moxiworld.R;
import com.dorrezo.moxiworld.Settings;
import com.dorrezo.moxiworld.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class WidgetSelectActivity extends Activity {

	public static final String TAG = "WidgetSelectActivity";

	/**
	 * Cursor currently shown by mAdapter; it is replaced on each re-query and closed in onDestroy.
	 */
	private Cursor mCheckedCursor = null;

	private ListView mList;
	private WidgetSelectListAdapter mAdapter;
	private Spinner mMyCitySpinner;
	private ListView mDefList;

	private WidgetSelectSpinnerAdapter mSpinnerAdater;
	private SpinnerInnerAdapter mSpinnerAdapter;

	/**
	 * Backing list of mSpinnerAdapter. loadCitiesList clears and refills this same object, so the
	 * adapter sees the new rows after notifyDataSetChanged.
	 */
	private ArrayList<SpinnerItem> mCityList = new ArrayList<SpinnerItem>();
	private DbAdapter mDbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView triggers onContentChanged, which sets mList and mMyCitySpinner; both are
        // used right after this line.
        setContentView(R.layout.widget_select_list);

        // Starts with no cursor, so the list stays empty until WriteQueryforCheckedCity runs from
        // the spinner listener or from a row tap.
        mAdapter = new WidgetSelectListAdapter(this, R.layout.widget_select_list_item, null);
		mList.setAdapter(mAdapter);

		// Spinner側
		mSpinnerAdapter = new SpinnerInnerAdapter(this, android.R.layout.simple_spinner_item, mCityList);
		mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMyCitySpinner.setAdapter(mSpinnerAdapter);

		// Needs mSpinnerAdapter to be set above, because it ends by calling notifyDataSetChanged
		// on it.
		loadCitiesList();

		mDbAdapter = DbAdapter.getInstance(this);

		/*
		 * Spinner select action
		 */
	       mMyCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view,
	                    int position, long id) {

	             // 現在、選択されたカーソル位置・行のID
	                int index = mMyCitySpinner.getSelectedItemPosition();

	                final SpinnerItem item = (SpinnerItem)mMyCitySpinner.getItemAtPosition(index);
	                long rowId = item.mRowId;

        			// Clears the my-city mark first, then marks rowId as both widget-checked and
        			// def_city, so the chosen city also appears ticked in the list.
        			mDbAdapter.updateClearDefCity();

	            // widget checked
			        mDbAdapter.updateWidgetChecked(rowId, true);
			     // def_city = 1
			        mDbAdapter.updateWidgetDefCity(rowId, true);

					String city_name = item.mCityName;
					Toast toast = Toast.makeText(getBaseContext(), getString(R.string.mycity) + " : " + city_name, Toast.LENGTH_SHORT);
					toast.show();

        			// Rebuilds the spinner items so their mbMyCity flags reflect the new def_city
        			// values, then re-queries the checkbox list.
        			loadCitiesList();

			    // ListViewに反映
			        WriteQueryforCheckedCity();
	            }

	            @Override
	            public void onNothingSelected(AdapterView<?> arg0) {
					Toast toast = Toast.makeText(getBaseContext(), "NothingSelected", Toast.LENGTH_SHORT);
					toast.show();
	            }
	        });

    }

		@Override
		public void onContentChanged()
		{
		     super.onContentChanged();
		     // Runs inside setContentView. Failing fast here avoids a null dereference in onCreate
		     // when the layout lacks either view.
		     mList = (ListView)findViewById(R.id.widget_select_list);

		    if (mList==null) {
		        throw new RuntimeException(
		                "Your content must have a ListView whose id attribute is ");
		    }

		    mMyCitySpinner = (Spinner)findViewById(R.id.widget_select_spinner);

		    if (mMyCitySpinner==null) {
		        throw new RuntimeException(
		                "Your content must have a ListView whose id attribute is ");
		    }

		}

		@Override
		protected void onResume() {
			super.onResume();

			// Re-selects the saved my-city each time the screen returns to the front.
			SpinnerMySelectionCheck();
		}

		/**
		 * Selects the first spinner item whose mbMyCity is true, or position 0 when none is,
		 * including when the list is empty.
		 */
		void SpinnerMySelectionCheck() {

		 // My City 再チェック
	        for ( int i = 0; i < mMyCitySpinner.getCount(); i++) {

	            final SpinnerItem item = (SpinnerItem)mMyCitySpinner.getItemAtPosition(i);

	            boolean bMycitychecked = item.mbMyCity;

	            if (bMycitychecked==true) {
	            	mMyCitySpinner.setSelection(i);
	        		return;
	            }
	        }
	        mMyCitySpinner.setSelection(0);
		}

    @Override
    protected void onPause() {
    	super.onPause();

     // Update Widget
        WidgetProvider.WidgetUpdate(this);
        // Together with the line above, asks both widget providers to refresh as soon as the
        // screen is left, so they show the edited choices.
        WidgetProviderExt.WidgetUpdate(this);

    }

	/**
	 * Per-row holder kept in the view tag; cityBuffer is reused on every bind to copy the city
	 * text without creating a String.
	 */
	static final class ListItemCache {

        public CheckedTextView cityView;	// チェック
        public CharArrayBuffer cityBuffer=new CharArrayBuffer( 64 );
        public StringBuffer sb=new StringBuffer( 32 );
    }

	/**
	 * Binds each cursor row of the my-city query to a CheckedTextView whose check mark mirrors
	 * widget_checked.
	 */
	public class WidgetSelectListAdapter extends ResourceCursorAdapter {

	    private DbAdapter mDbAdapter;

		public WidgetSelectListAdapter(Context context, int layout, Cursor c ) {
			super(context, layout, c);
	        mDbAdapter = DbAdapter.getInstance(context);
		}

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup parent ) {
            // The inherited newView inflates the layout given to the constructor; the holder is
            // attached so bindView can skip findViewById.
            View view=super.newView( context, cursor, parent );
            ListItemCache cache=new ListItemCache();
            cache.cityView=(CheckedTextView)view.findViewById(R.id.select_city_checkbox);
            view.setTag( cache );
            return view;
        }

		@Override
		public void bindView( final View view, Context context, Cursor cursor ) {
 		 // カーソル取得
	        Object o=view.getTag();
	        if (o instanceof ListItemCache) {
	            final ListItemCache cache=(ListItemCache)o;

	            cursor.copyStringToBuffer(cursor.getColumnIndex("city"), cache.cityBuffer);

	            // A null or empty city value leaves sizeCopied at 0, and the row then shows an
	            // empty string instead of stale text from a recycled view.
	            if ( cache.cityBuffer.sizeCopied > 0 && null != cache.cityBuffer.data ) {
	                if ( null != cache.cityView )
	                    cache.cityView.setText( cache.cityBuffer.data, 0, cache.cityBuffer.sizeCopied );
	            } else {
	                if ( null != cache.cityView )
	                    cache.cityView.setText( "" ); // Empty string
	            }

	        // widget_checked
	            int widgetIdx = cursor.getColumnIndex("widget_checked");
	            // Only the value 1 counts as checked; any other integer shows unchecked.
	            boolean bChecked = cursor.getInt(widgetIdx)==1;
	            cache.cityView.setChecked(bChecked);

	         // RowIdの取得
	            int rowIdx = cursor.getColumnIndex("_id");
	            final long rowId = cursor.getInt(rowIdx);

	         // ListViewのクリックアクション
	            cache.cityView.setOnClickListener(new View.OnClickListener() {

	    				@Override
	    				public void onClick(View v) {
	    					// The click writes the opposite of the shown state to the database and
	    					// re-queries; the check mark changes only when the rebound row reads
	    					// the new value.
	    					boolean bCheck = cache.cityView.isChecked();

	                    	mDbAdapter.updateWidgetChecked(rowId, !bCheck);

			    		 // ListViewに反映
	        				WriteQueryforCheckedCity();

	    					Log.e("setOnClickListener", "bCheck is : "+!bCheck);
	    				}

	            	});
 		        }
		    }
	}

	/**
	 * One spinner entry copied from a cursor row: the city name, the row id, and the def_city and
	 * widget_checked flags as booleans.
	 */
	static final class SpinnerItem {
        public String mCityName;
        public long   mRowId;
        public boolean mbMyCity;
        public boolean mbShowCheck;
	}

	static final class SpinnerItemCache {
        public TextView cityView;
	}

	/**
	 * Spinner adapter over mCityList that shows mCityName in the platform spinner layouts instead
	 * of the item's toString.
	 */
	private class SpinnerInnerAdapter extends ArrayAdapter<SpinnerItem> {
		private LayoutInflater mInflater;

		public SpinnerInnerAdapter(Context context, int textViewResourceId,
	            List<SpinnerItem> objects) {
			super(context, textViewResourceId, objects);
	        mInflater=(LayoutInflater)getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			View view = null;

			// With items present, views are inflated once and reused through the tagged holder; an
			// empty adapter falls back to the base implementation.
			if (isEmpty()==false) {

		        if ( convertView != null ) {
		            view=convertView;
		        } else {

		        	view = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

			        SpinnerItemCache cache=new SpinnerItemCache();

			        cache.cityView=(TextView)view.findViewById(android.R.id.text1);
		            view.setTag( cache );

		        }

		        final SpinnerItemCache holder=(SpinnerItemCache)view.getTag();

	            final SpinnerItem item=getItem(position);

	            holder.cityView.setText(item.mCityName);

	        } else {
	            view = super.getDropDownView( position, convertView, parent );
	        }
	        return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			if (isEmpty()==false) {

		        if ( convertView != null ) {
		            view=convertView;
		        } else {

		        	view = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);

			        SpinnerItemCache cache=new SpinnerItemCache();

			        cache.cityView=(TextView)view.findViewById(android.R.id.text1);
		            view.setTag( cache );

		        }

		        final SpinnerItemCache holder=(SpinnerItemCache)view.getTag();

	            final SpinnerItem item=getItem(position);
	            holder.cityView.setText(item.mCityName);

	        } else {
	            view = super.getView( position, convertView, parent );
	        }
	        return view;
		}
	}

	/**
	*
	* My City、Checked City の更新
	*
	*/
	private void WriteQueryforCheckedCity() {

	 // Adapter 削除
	    if (null!=mAdapter) {
	        // Detaches the list from its cursor first. changeCursor closes the cursor it replaces,
	        // so the previous query's mCheckedCursor is closed here.
	        mAdapter.changeCursor(null);
	    }
     // DB初期化
       	final DbAdapter dbAdapter = DbAdapter.getInstance(getApplication());
       	if (null!=dbAdapter) {
			try {
				// Re-queries in the widget-setting order, not descending. On success the new
				// cursor becomes mCheckedCursor and the list's source.
				mCheckedCursor = dbAdapter.fetchAllMyCities(
						Settings.SORT_BY_WIDGET_SETTING, false );

	 // Adapter 再設定
				if (null!=mCheckedCursor) {
					// adapter set
					mAdapter.changeCursor( mCheckedCursor );
				}

			} catch (Exception e) {
				// On an exception the list keeps no cursor, since it was detached above, and the
				// method returns without notifying.
				Log.w(TAG, "DbAdapter instance might be deleted:" + e.toString());
				e.printStackTrace();
				return;
			}

			mAdapter.notifyDataSetChanged();

		}  else {
			Log.w(TAG, "failed to getInstance of DB");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The list keeps showing this cursor while the screen is stopped and after it returns.
		if (mCheckedCursor!=null) {
			mCheckedCursor.close();
			mCheckedCursor = null;
		}
	}

	// リストデータの用意
	private void loadCitiesList() {
		// Empties the shared backing list before refilling it, so repeated calls don't duplicate
		// entries.
		if (!mCityList.isEmpty()) {

			mCityList.clear();
		}

        final DbAdapter dbAdapter = DbAdapter.getInstance(getApplication());

        // Uses the user's sort field and order from Settings, so the spinner order can differ from
        // the list's widget-setting order.
        final Cursor cursor = dbAdapter.fetchAllMyCities(
                Settings.getSortField(WidgetSelectActivity.this),
                Settings.isSortOrderDescending(WidgetSelectActivity.this));

        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {

                	do {

                		SpinnerItem city_item = new SpinnerItem();
	         	 		CharArrayBuffer mCityBuffer=new CharArrayBuffer( 64 );

						cursor.copyStringToBuffer(cursor.getColumnIndex("city"),mCityBuffer);
                		// Only the first sizeCopied chars of the buffer hold this row's text; a
                		// null city gives an empty name.
                		city_item.mCityName = String.copyValueOf( mCityBuffer.data, 0, mCityBuffer.sizeCopied );

                		// def_city and widget_checked count as true only when equal to 1.
                		int iMycity = cursor.getInt(cursor.getColumnIndex("def_city"));
                		city_item.mbMyCity = iMycity==1;

                		int iShowChecked = cursor.getInt(cursor.getColumnIndex("widget_checked"));
                		city_item.mbShowCheck = iShowChecked==1;

                		city_item.mRowId = cursor.getLong(cursor.getColumnIndex("_id"));

                		mCityList.add(city_item);
            		} while (cursor.moveToNext());
                }
            }
            finally {
                // Closed in finally, because every value has already been copied into SpinnerItem
                // objects.
                cursor.close();
            }
        }

		// Runs even when the query returned null, which leaves the spinner empty.
		mSpinnerAdapter.notifyDataSetChanged();
	}

}
