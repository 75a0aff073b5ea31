/*
 * Holds the preference keys, defaults and code numbers that the rest of the app shares, with
 * static readers that fetch each value from the default SharedPreferences given either a Context
 * or an open SharedPreferences. As a PreferenceActivity it also shows the settings screen. It
 * keeps the sort-field and widget-interval summaries in step with the chosen entries and opens the
 * widget city picker. It also tells both widget providers to redraw when a setting they depend on
 * changes. The change listener is registered in onCreate and removed in onDestroy, so those two
 * calls must stay paired.
 */
package com.dorrezo.moxiworld;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.dorrezo.moxiworld.widget.WidgetProviderExt;
import com.dorrezo.moxiworld.widget.WidgetSelectActivity;

public class Settings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "Settings";
    
    public static final String PREFERENCES = "MoxiWorldPrefs";
    public static final String PREF_TEMP_UNIT = "temperatureUnit";
    public static final String PREF_SORT_ORDER = "sortOrder";
    public static final String PREF_SORT_BY = "sortBy";
    public static final String PREF_TIME_DISPLAY = "timeDisplay";
    public static final String PREF_UPDATE_POLICY = "updatePolicy";
    /**
     * Stores the city-data version last imported; TaskController compares it with the database's
     * version to decide whether cities.dat must be read again.
     */
    public static final String PREF_CITY_VERSION = "cityVersion";
    public static final String PREF_SAVED_POSITION = "cursorPosition";
    public static final String PREF_SAVED_VIEW_MODE = "viewMode";
    public static final String PREF_WIDGET_SELECT_CITY = "selectCityforWidget";
    public static final String PREF_WIDGET_DISPLAY_INTERVAL = "widgetDisplayInterval";
    
    public static final boolean DEFAULT_TEMP_UNIT_IS_CELSIUS = true;
    public static final boolean DEFAULT_SORT_ORDER_IS_DESCENDING = false;
    public static final boolean DEFAULT_TIME_DISPLAY = false;
    public static final boolean DEFAULT_UPDATE_POLICY = true;
    public static final int DEFAULT_UPDATE_INTERVAL = 5;
    
    /**
     * Sort-field codes; they are kept as strings under PREF_SORT_BY and turned back into these
     * ints by getSortField.
     */
    public static final int SORT_BY_ADDED_DATE = 0;
    public static final int SORT_BY_CITY_NAME = 1;
    public static final int SORT_BY_LOCAL_TIME = 2;
    public static final int SORT_BY_TEMPERATURE = 3;
    public static final int SORT_BY_WIDGET = 4;
    public static final int SORT_BY_DEF_CITY = 5;
    public static final int SORT_BY_WIDGET_SETTING = 6;
    /**
     * Widget display interval choices, kept as strings under PREF_WIDGET_DISPLAY_INTERVAL and read
     * back as ints by getWidgetUpdate.
     */
    public static final int WIDGET_DISPLAY1 = 5;
    public static final int WIDGET_DISPLAY2 = 10;
    public static final int WIDGET_DISPLAY3 = 15;
    public static final int WIDGET_DISPLAY4 = 30;
    public static final int WIDGET_DISPLAY5 = 60;
    
    /**
     * String defaults are needed because these two settings are stored as strings: "0" selects
     * SORT_BY_ADDED_DATE and "10" selects WIDGET_DISPLAY2.
     */
    public static final String DEFAULT_SORT_BY = Integer.toString(SORT_BY_ADDED_DATE);
    public static final String DEFAULT_WIDGET_DISPLAY_INTERVAL = Integer.toString(WIDGET_DISPLAY2);
    
    private ListPreference mSortField;
    private ListPreference mUpdateInterval;
    
    /**
     * Each Context overload opens the default SharedPreferences and delegates to the
     * SharedPreferences overload, so every key and default is written in one place.
     */
    public static boolean isCelsius(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isCelsius(sp);
    }

    public static boolean isCelsius(SharedPreferences prefs) {
        return prefs.getBoolean(
                Settings.PREF_TEMP_UNIT,
                Settings.DEFAULT_TEMP_UNIT_IS_CELSIUS);
    }

    public static String getCityVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
            getString(Settings.PREF_CITY_VERSION, "");
    }

    /**
     * commit writes synchronously before returning, so the version is stored before TaskController
     * goes on to signal that the import completed; the boolean it returns is ignored.
     */
    public static void setCityVersion(Context context, String version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(
                Settings.PREF_CITY_VERSION, version).
            commit();
    }
    
    public static boolean isSortOrderDescending(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isSortOrderDescending(sp);
    }

    public static boolean isSortOrderDescending(SharedPreferences sp) {
        return sp.getBoolean(
                Settings.PREF_SORT_ORDER,
                Settings.DEFAULT_SORT_ORDER_IS_DESCENDING);
    }
    
    public static boolean isTimeDisplayMilitary(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isTimeDisplayMilitary(sp);
    }

    public static boolean isTimeDisplayMilitary(SharedPreferences sp) {
        return sp.getBoolean(
                Settings.PREF_TIME_DISPLAY,
                Settings.DEFAULT_TIME_DISPLAY);
    }
    
    public static boolean isAutomaticUpdates(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return isAutomaticUpdates(sp);
    }

    public static boolean isAutomaticUpdates(SharedPreferences sp) {
        return sp.getBoolean(
                Settings.PREF_UPDATE_POLICY,
                Settings.DEFAULT_UPDATE_POLICY);
    }
    
    public static int getSortField(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return getSortField(sp);
    }

    /**
     * The stored string must be a decimal integer, since Integer.parseInt throws
     * NumberFormatException otherwise; with nothing stored, "0" gives SORT_BY_ADDED_DATE.
     */
    public static int getSortField(SharedPreferences sp) {
        return Integer.parseInt(sp.getString(
                Settings.PREF_SORT_BY,
                Settings.DEFAULT_SORT_BY));
    }
    
    /**
     * Parses the same way as getSortField; with nothing stored it returns 10 (WIDGET_DISPLAY2).
     */
    public static int getWidgetUpdate(SharedPreferences sp) {
        return Integer.parseInt(sp.getString(
                Settings.PREF_WIDGET_DISPLAY_INTERVAL,
                Settings.DEFAULT_WIDGET_DISPLAY_INTERVAL));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen must be inflated here before getPreferenceScreen and findPreference can
        // return the preferences used below.
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.getSharedPreferences().
            registerOnSharedPreferenceChangeListener(this);
        mSortField = (ListPreference)preferenceScreen.findPreference(PREF_SORT_BY);
        // getEntry returns the label of the currently chosen value, shown as the summary;
        // onSharedPreferenceChanged refreshes it after each later change.
        mSortField.setSummary(mSortField.getEntry());
        mUpdateInterval = (ListPreference)preferenceScreen.findPreference(PREF_WIDGET_DISPLAY_INTERVAL);
        mUpdateInterval.setSummary(mUpdateInterval.getEntry());
        
        //Setup the intent to launch WidgetSelectActivity
        Preference selectCityforWidget = findPreference(PREF_WIDGET_SELECT_CITY);
        // The intent is built once, and the click listener below reuses it for every click.
        Intent intent = new Intent(Settings.this, WidgetSelectActivity.class);
        selectCityforWidget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
         });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume rather than once in onCreate, so the interval list follows the
        // current city count, for example after the user returns from the widget city picker.
        mUpdateInterval.setEnabled( isEnableUpdateIntervalItem() );
    }


    @Override
    protected void onDestroy() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.getSharedPreferences().
            unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // The checks are independent: the widget-interval key matches both the summary branch and
        // the widget branch below.
        if (key.equals(Settings.PREF_SORT_BY)) {
            mSortField.setSummary(mSortField.getEntry().toString());
        }
        if (key.equals(Settings.PREF_WIDGET_DISPLAY_INTERVAL)){
            mUpdateInterval.setSummary(mUpdateInterval.getEntry().toString());
        }        
        // Only the temperature unit, update policy and widget interval redraw the widgets; other
        // keys, such as the sort field, leave them as they are.
        if ((key.equals(Settings.PREF_TEMP_UNIT))
                || (key.equals(Settings.PREF_UPDATE_POLICY))
                || (key.equals(Settings.PREF_WIDGET_DISPLAY_INTERVAL))) {
            //Update Widget
            WidgetProvider.WidgetUpdate(this);
            WidgetProviderExt.WidgetUpdate(this);
        }
    }    

    /**
     * Returns true only when fetchAllMyCities, ordered by SORT_BY_WIDGET, yields more than one
     * row: 2 rows enable the interval list, while 1 or 0 rows disable it. Any exception while
     * querying is logged and leaves the result false, and the finally block closes the cursor on
     * every path.
     */
    private boolean isEnableUpdateIntervalItem() {
    	boolean result = false;
        DbAdapter db = DbAdapter.getInstance(this);
        if (db != null) {
            Cursor cursor = null;        	
            try {
	        	cursor = db.fetchAllMyCities(
	                                        Settings.SORT_BY_WIDGET,
	                                        Settings.isSortOrderDescending(this));
	            if (cursor.getCount() > 1) {
	            	result = true;
	            }
            } catch (Exception e) {
            	Log.w(TAG , "DbAdapter instance might be deleted:" + e.toString());
            	e.printStackTrace();	
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Log.w( TAG, "failed to getInstance of DB");
            // Without a database the screen cannot decide anything, so the activity finishes; the
            // method still returns false.
            finish();   	
        }
        return result;
    }
}
