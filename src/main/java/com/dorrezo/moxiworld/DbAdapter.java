package com.dorrezo.moxiworld;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Db operation
 *
 */
public class DbAdapter extends SQLiteOpenHelper implements BaseColumns{

    private static final String TAG = "DbAdapter";
    /**
     * The key is the pair, so one short name may appear under several states. Inserting a
     * duplicate pair makes insert return -1.
     */
    private static final String CITY_TABLE_CREATE =
            "CREATE TABLE cities (" +
            "city_short TEXT, " +
            "state TEXT, " +
            "timezone TEXT NOT NULL, " +
            " PRIMARY KEY (city_short, state)" +
            ");";

    /**
     * rowid is exposed as _id so list cursors have the id column they need. The computed city
     * column joins short name and state, e.g. "Austin" and "TX" give "Austin, TX". updateMyCity
     * builds names in the same format so its LIKE matches.
     */
    private static final String CITY_VIEW_CREATE =
        "CREATE VIEW cities_view AS " +
        " SELECT rowid as _id, *, city_short || ', ' || state AS city FROM cities;";

    /**
     * The column defaults are baked in when the table is created, so changing DEFAULT_TIMEZONE,
     * INVALID_TEMPERATURE or DEFAULT_ICON affects only newly created databases. A row with no
     * fetched weather holds the INVALID_TEMPERATURE sentinel in curr, high and low.
     */
    private static final String MYCITY_TABLE_CREATE =
            "CREATE TABLE mycities (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "city_short TEXT NOT NULL, " +
            "city TEXT NULL, " +
            "timezone TEXT NOT NULL DEFAULT '" + DbAdapter.DEFAULT_TIMEZONE +"', " +
            "rawoffset INTEGER NOT NULL DEFAULT 0, " +
            "latitude DOUBLE, " +
            "longitude DOUBLE, " +

            "curr INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            //D+0 Current weather icon + high(0) + low(0) + brief
            "day0 INTEGER NOT NULL DEFAULT 0," +  
            "icon0 INTEGER NOT NULL DEFAULT " + DbAdapter.DEFAULT_ICON + ", " +
            "high0 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "low0 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "brief0 TEXT, " +

            //D+1 Current weather icon + high(0) + low(0) + brief
            "day1 INTEGER NOT NULL DEFAULT 0," +  
            "icon1 INTEGER NOT NULL DEFAULT " + DbAdapter.DEFAULT_ICON + ", " +
            "high1 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "low1 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "brief1 TEXT, " +

            //D+2 Current weather icon + high(0) + low(0) + brief
            "day2 INTEGER NOT NULL DEFAULT 0," +  
            "icon2 INTEGER NOT NULL DEFAULT " + DbAdapter.DEFAULT_ICON + ", " +
            "high2 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "low2 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "brief2 TEXT, " +

            //D+3 Current weather icon + high(0) + low(0) + brief
            "day3 INTEGER NOT NULL DEFAULT 0," +  
            "icon3 INTEGER NOT NULL DEFAULT " + DbAdapter.DEFAULT_ICON + ", " +
            "high3 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "low3 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "brief3 TEXT, " +

            //D+4 Current weather icon + high(0) + low(0) + brief
            "day4 INTEGER NOT NULL DEFAULT 0," +  
            "icon4 INTEGER NOT NULL DEFAULT " + DbAdapter.DEFAULT_ICON + ", " +
            "high4 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "low4 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "brief4 TEXT, " +

            //D+5 Current weather icon + high(0) + low(0) + brief
            "day5 INTEGER NOT NULL DEFAULT 0," +  
            "icon5 INTEGER NOT NULL DEFAULT " + DbAdapter.DEFAULT_ICON + ", " +
            "high5 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "low5 INTEGER NOT NULL DEFAULT " + DbAdapter.INVALID_TEMPERATURE + ", " +
            "brief5 TEXT, " +

            "updated INTEGER," +
            "widget_checked INTEGER NOT NULL DEFAULT 1," +
            "def_city INTEGER NOT NULL DEFAULT 0" +
            ");";

    private static final String DATABASE_NAME = "moxiworld";
    /**
     * onUpgrade compares the stored value against older values of this constant, so it must only
     * ever increase.
     */
    private static final int DATABASE_VERSION = 20100716; //Year,month,day
    private static final int WEATHER_UPDATE_INTERVAL_MINUTES = 60;
    private SQLiteDatabase mDb;
    public static final int INVALID_TEMPERATURE = 80;
    public static final int DEFAULT_ICON = 20;

    public static final String DEFAULT_TIMEZONE = "GMT"; //Greenwich mean time

    //Column names of my city
    public static final String KEY_CITY =           "city_short";       //Short city name
    /**
     * The same name is the computed column of cities_view, so one constant serves both tables.
     */
    public static final String KEY_LOCATION_NAME =  "city";             //City name
    public static final String KEY_TIMEZONE =       "timezone";
    public static final String KEY_TIMEZONE_RAWOFFSET = "rawoffset";
    public static final String KEY_LATITUDE =       "latitude";
    public static final String KEY_LONGITUDE =      "longitude";
    public static final String KEY_UPDATED =        "updated";
    public static final String KEY_WIDGET =         "widget_checked";
    public static final String KEY_ROWID =          "_id";
    public static final String KEY_CURR =           "curr";

    public static final String KEY_DAY0 =           "day0";
    public static final String KEY_ICON0 =          "icon0";
    public static final String KEY_HIGH0 =          "high0";
    public static final String KEY_LOW0 =           "low0";
    public static final String KEY_BRIEF0 =         "brief0";

    public static final String KEY_DAY1 =           "day1";
    public static final String KEY_ICON1 =          "icon1";
    public static final String KEY_HIGH1 =          "high1";
    public static final String KEY_LOW1 =           "low1";
    public static final String KEY_BRIEF1 =         "brief1";

    public static final String KEY_DAY2 =           "day2";
    public static final String KEY_ICON2 =          "icon2";
    public static final String KEY_HIGH2 =          "high2";
    public static final String KEY_LOW2 =           "low2";
    public static final String KEY_BRIEF2 =         "brief2";

    public static final String KEY_DAY3 =           "day3";
    public static final String KEY_ICON3 =          "icon3";
    public static final String KEY_HIGH3 =          "high3";
    public static final String KEY_LOW3 =           "low3";
    public static final String KEY_BRIEF3 =         "brief3";

    public static final String KEY_DAY4 =           "day4";
    public static final String KEY_ICON4 =          "icon4";
    public static final String KEY_HIGH4 =          "high4";
    public static final String KEY_LOW4 =           "low4";
    public static final String KEY_BRIEF4 =         "brief4";

    public static final String KEY_DAY5 =           "day5";
    public static final String KEY_ICON5 =          "icon5";
    public static final String KEY_HIGH5 =          "high5";
    public static final String KEY_LOW5 =           "low5";
    public static final String KEY_BRIEF5 =         "brief5";

    public static final String KEY_DEF_CITY =       "def_city";
    
    /*** DbAdapter for city table ***/

    //Column names of city table
    public static final String KEY_STATE =          "state";
    public static final String KEY_COUNTRY =        "country";  //Unused column name

    /**
     * DEFAULT_ICON equals MAX_ICON, so the default is always inside the range.
     */
    public static final int MIN_ICON = 1;
    public static final int MAX_ICON = 20;

    /**
     * The first caller creates the instance, and later calls return it whatever context they pass.
     */
    private static DbAdapter sInst = null;

    //Get DbAdapter instance
    public static DbAdapter getInstance(Application app) { 
        if (sInst == null) { 
            sInst = new DbAdapter(app.getApplicationContext()); 
        } 
        return sInst; 
    }

    //Get DbAdapter instance
    public static DbAdapter getInstance(Context context) { 
        if (sInst == null) { 
            sInst = new DbAdapter(context); 
        } 
        return sInst; 
    }

    /**
     * Constructor
     * @param context of application
     */
    private DbAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here runs onCreate or onUpgrade at once, so the first getInstance call does disk
        // work.
        mDb = this.getWritableDatabase();
    }

    /**
     * Detect if database exist
     * @param context of application
     * @return true if exists
     */
    public static boolean isExists(Context context) {
        // Checks only for the file and never opens it, so it can run before any instance exists.
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }

    /**
     * Get city data version, the data format is YYYYMMDD.
     * @param context of app
     * @return date of version
     */
    public static String getCityDataVersion(Context context) {
        InputStream is = null;
        BufferedReader reader;
        // Returned as-is when the asset cannot be opened. An empty asset makes readLine return
        // null.
        String version = "00000000";
        try {
            is = context.getAssets().open("cities.dat");
            reader = new BufferedReader(new InputStreamReader(is), 16);
            version = reader.readLine();
            reader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MYCITY_TABLE_CREATE);
        db.execSQL(CITY_TABLE_CREATE);
        // The view must come after the cities table it selects from.
        db.execSQL(CITY_VIEW_CREATE);
    }

    /**
     * Delete all cities
     */
    public void deleteAllCities() {
        final String DELETE_ALL_SQL =
            "DELETE FROM " + "cities";
        mDb.execSQL(DELETE_ALL_SQL);
    }

    /**
     * Add city
     * @param cityShort The short name of city
     * @param state State name of city
     * @param timezone The identity of time zone
     * @return rowID
     */
    public long addCity(String cityShort, String state, String timezone) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CITY, cityShort);
        initialValues.put(KEY_STATE, state);
        initialValues.put(KEY_TIMEZONE, timezone);
        return mDb.insert("cities", null, initialValues);
    }

    /**
     * Update if the city displays in the widget
     * @param rowID Row id
     * @param bChecked True if check, otherwise false
     * @return True - SUCCESS; False - FAIL
     */
    public boolean updateWidgetChecked(long rowID, boolean bChecked) {
        ContentValues values = new ContentValues();
        int nChecked = bChecked ? 1 : 0;
        values.put(KEY_WIDGET, nChecked);
        return mDb.update("mycities", values, "_id=" + rowID, null) > 0;
    }

    /**
     * Update the default city to display on the widget bar
     * @param rowID Row id
     * @param bChecked True if check, otherwise false
     * @return True - SUCCESS; False - FAIL
     */
    public boolean updateWidgetDefCity(long rowID, boolean bChecked) {
        ContentValues values = new ContentValues();
        int nChecked = bChecked ? 1 : 0;
        values.put(KEY_DEF_CITY, nChecked);
        return mDb.update("mycities", values, "_id=" + rowID, null) > 0;
    }


    /**
     * Update clear the default city to display on the widget bar
     * @return True - SUCCESS; False - FAIL
     */
    public boolean updateClearDefCity() {
        ContentValues values = new ContentValues();
        values.put(KEY_DEF_CITY, 0);
        // Clears the flag on every flagged row and returns false if none was set. Calling it
        // before updateWidgetDefCity leaves a single default.
        return mDb.update("mycities", values, "def_city=1", null) > 0;
    }
    /**
     * Is it first add city record 
     * @return True - First add, otherwise False
     */
    public boolean isFirstAdd() {
        boolean bRet = false;
        int cityCnt = 0;
        
        Cursor cursor = fetchAllMyCities(Settings.SORT_BY_ADDED_DATE, false);
        if (cursor != null) {
            try {
                cityCnt = cursor.getCount();
            } finally {
                cursor.close();
                cursor = null;
            }
        }

        // True only when mycities has no rows.
        if (cityCnt <= 0) {
            bRet = true;
        }
        return bRet;
    }


    /**
     * Update city name
     * @param cityShort The short name of city
     * @param state State name of city
     * @param timezone The identity of time zone
     * @return The count of update success rows.
     */
    public int updateMyCity(String cityShort, String state, String timezone) {
        // LIKE compares ASCII letters case-insensitively, and a '%' or '_' inside the name still
        // acts as a wildcard after escaping.
        final String city = cityShort + ", " + state;
        ContentValues values = new ContentValues();
        values.put(KEY_CITY, cityShort);
        values.put(KEY_LOCATION_NAME, city);
        values.put(KEY_TIMEZONE, timezone);

        TimeZone tz = Utils.getTimeZone(timezone, false);
        // With an unknown zone, rawoffset keeps its previous value.
        if (null != tz) {
            values.put(KEY_TIMEZONE_RAWOFFSET, tz.getRawOffset());
        } else {
            Log.w(TAG, "Invalid timezone:" + timezone);
        }    	
        return mDb.update("mycities", values, KEY_LOCATION_NAME + " LIKE " + 
                DatabaseUtils.sqlEscapeString(city), null);
    }

    public static void upgradeWidgetCheckeddb(SQLiteDatabase db) {
        // Existing rows get 1, so every city already stored shows in the widget.
        db.execSQL("ALTER TABLE mycities " +
                " ADD COLUMN " +
                KEY_WIDGET + " INTEGER NOT NULL DEFAULT 1");
    }
    public static void upgradeDefCitydb(SQLiteDatabase db) {
        // Existing rows get 0, so after this upgrade no city is the default.
        db.execSQL("ALTER TABLE mycities " +
                " ADD COLUMN " +
                KEY_DEF_CITY + " INTEGER NOT NULL DEFAULT 0");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database at 20100401 gains def_city, and one at 20090203 gains widget_checked and
        // then def_city. Any other old version loses every stored city and is rebuilt from scratch.
        switch (oldVersion) {
        case 20100401:  //Upgrade DB from old version 20100401 to new version
            upgradeDefCitydb(db);
            break;
        case 20090203:  //Upgrade DB from old version 20090203 to new version
            upgradeWidgetCheckeddb(db);
            upgradeDefCitydb(db);
            break;
        default:
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + "cities");
            db.execSQL("DROP TABLE IF EXISTS " + "mycities");
            db.execSQL("DROP VIEW IF EXISTS " + "cities_view");
            // Recreates the tables before the view, in the same order as a fresh install.
            onCreate(db);
            break;
        }
        // Stamps the current version explicitly, so every upgrade path ends at DATABASE_VERSION.
        db.setVersion(DATABASE_VERSION);
    }

    /**
     * Runs the statement as written on the shared connection, with no arguments bound.
     */
    public void execSql(final String sql) {
        mDb.execSQL(sql);
    }

    public Cursor rawQuery(final String sql) {
        return mDb.rawQuery(sql, null);
    }

    /**
     * Get count of my cities
     * @return Count of my cities
     */
    public int getMyCitiesCount() {
        int count = 0;
        final String sql = "select rowid from mycities";
        Cursor cursor = mDb.rawQuery(sql, null);
        if (null != cursor) {
            count = cursor.getCount();
            cursor.close();
            cursor = null;
        }
        return count;
    }

    /**
     * Is the location exists on the table
     * @param cityName Name of city
     * @return true if exists, otherwise false
     */
    public boolean isLocationExists(String cityName) {
        boolean bExists = false;
        // Prefix match: "Paris" also matches "Paris, TX" and "Parisville".
        Cursor cursor = mDb.query("mycities", new String[] { "_id" },
                KEY_LOCATION_NAME +" like " +
                DatabaseUtils.sqlEscapeString(cityName+ "%"), null, null, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                Log.w(TAG, "check duplication!");
                bExists = true;
            }
            cursor.close();
        }
        return bExists;
    }

    /**
     * To my cities
     * @param initialValues Values of the city, must contain the city name and time zone
     * @return rowID or -1 if failed
     */
    public long addToMyCity(ContentValues initialValues) {
        long rowid = -1;
        if (null == initialValues) {
            return rowid;
        }

        // Both the display name and the zone id are required; anything less inserts nothing and
        // returns -1.
        if (!initialValues.containsKey(KEY_LOCATION_NAME) || 
                !initialValues.containsKey(KEY_TIMEZONE)) {
            return rowid;
        }

        if (!initialValues.containsKey(KEY_CITY)) {
            String s1 = initialValues.getAsString(KEY_LOCATION_NAME);
            // Cuts at the last comma only: "St. Louis, MO" gives "St. Louis" and "A, B, C" gives
            // "A, B". With no comma the whole name is used. The caller's ContentValues is modified
            // in place.
            int pos = s1.lastIndexOf(',');
            if (pos != -1) {
                //Cut last comma
                initialValues.put(KEY_CITY, s1.substring(0, pos).trim());
            } else {
                initialValues.put(KEY_CITY, s1.substring(0));
            }
        }
        
        // Time zone
        if (!initialValues.containsKey(KEY_TIMEZONE)) {
            Log.e(TAG, "timezone must be contained");
            return rowid;
        }

        // rawOffset is in milliseconds and ignores daylight saving, e.g. UTC+5:30 gives 19800000.
        // An unknown zone leaves the column default of 0.
        TimeZone tz = Utils.getTimeZone(initialValues.getAsString(KEY_TIMEZONE), false);
        if (null != tz) {
            initialValues.put(KEY_TIMEZONE_RAWOFFSET, tz.getRawOffset());
        } else {
            Log.w(TAG, "Invalid timezone:" + initialValues.getAsString(KEY_LOCATION_NAME));
        }

        // insert returns -1 when the row cannot be written.
        rowid = mDb.insert("mycities", null, initialValues);
        return rowid;
    }

    /**
     * Delete a row from my city
     * @param rowId The row id of my city
     * @return true if deleted, false otherwise
     */
    public boolean deleteMyCity(long rowId) {
        return mDb.delete("mycities", KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Get time zone identity from home city
     * @param city City name
     * @return Time zone identity if matched, otherwise null
     */
    public String getTimeZoneId(String city) {
        // Returns the zone of the first matching row, or null when nothing matches. A null city
        // throws NullPointerException at trim.
        String timezoneId = null;
        StringBuilder sb = new StringBuilder(128);
        sb.append("select ").append(KEY_TIMEZONE).append(" from cities_view where ");
        sb.append(KEY_LOCATION_NAME).append(" like ");
        DatabaseUtils.appendEscapedSQLString(sb, city.trim());
        Cursor cursor = mDb.rawQuery(sb.substring(0), null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    timezoneId = cursor.getString(0);
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
            cursor.close();
        }
        return timezoneId;
    }

    /**
     * Fetch cities
     * @param filter Part of the city name to match, or null for all cities
     * @return Fetch all cities
     */
    public Cursor fetchAllCities(CharSequence filter) {
        // A null filter lists every city. Otherwise the filter may match anywhere in "short,
        // state". Results are always sorted by the combined name.
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(KEY_ROWID).append(", ");
        sb.append(KEY_LOCATION_NAME).append(", ");
        sb.append(KEY_TIMEZONE).append(" from cities_view");
        if (filter != null) {	
            sb.append(" where ").append(KEY_LOCATION_NAME).append(" like ");
            DatabaseUtils.appendEscapedSQLString(sb, "%" + filter + "%");
        }
        sb.append(" order by ").append(KEY_LOCATION_NAME);
        return mDb.rawQuery(sb.substring(0), null);
    }

    /**
     * Query cities which has not been updated
     * @return All outdated cities
     */
    public Cursor fetchUpdateRequiredMyCities() {
        // A city is due when it was never updated or its last update is at least 60 minutes old.
        // For example, at 10:00 the cutoff is 09:00, and a row updated at exactly 09:00 is
        // included.
        StringBuilder sb = new StringBuilder(256);
        sb.append("select ").append(KEY_ROWID).append(",");
        sb.append(KEY_LOCATION_NAME).append(" from mycities");
        sb.append(" where ").append(KEY_UPDATED).append(" is null ");
        sb.append(" or (");
        Calendar cal = Calendar.getInstance();
        sb.append(KEY_UPDATED).append(" <= ");
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, -WEATHER_UPDATE_INTERVAL_MINUTES);// minutes ago
        sb.append(cal.getTimeInMillis()).append(")");
        return mDb.rawQuery(sb.substring(0), null);
    }

    /**
     * Fetch all rows of my city
     * @param sortField Sort by ID or CITY or TIME_ZONE_RAW_OFFSET
     * @param sortDescending If true sorted by desending order.
     * @return Cursor
     */
    public Cursor fetchAllMyCities(final int sortField, boolean sortDescending) {
        // Modes 0 to 3 sort all rows by a single column, so sortDescending reverses that column.
        StringBuilder sb = new StringBuilder(256);
        sb.append("select * from mycities order by ");
        switch (sortField) {
        case Settings.SORT_BY_ADDED_DATE: // Sort by id
            sb.append(KEY_ROWID);
            break;
        case Settings.SORT_BY_CITY_NAME:
            sb.append(KEY_CITY);
            break;
        case Settings.SORT_BY_LOCAL_TIME: // Sort by time zone
            sb.append(KEY_TIMEZONE_RAWOFFSET);
            break;
        case Settings.SORT_BY_TEMPERATURE:
            sb.append(KEY_CURR);
            break;
        case Settings.SORT_BY_WIDGET: // Widget cities
            // The end index is clamped to the length, so this empties the builder before the query
            // is rebuilt.
            sb.delete(0, 255);
            sb.append("select * from mycities where ").append(KEY_WIDGET);
            sb.append("=1 order by ").append(KEY_ROWID);
            break;
        case Settings.SORT_BY_DEF_CITY: // Widget cities and the default city first
            sb.delete(0, 255);
            sb.append("select * from mycities where ").append(KEY_WIDGET);
            sb.append("=1 or ").append(KEY_DEF_CITY);
            // sortDescending adds " desc" only to _id here, so the default city stays first either
            // way.
            sb.append("=1 order by ").append(KEY_DEF_CITY).append(" desc, ");
            sb.append(KEY_ROWID);
            break;
            
        case Settings.SORT_BY_WIDGET_SETTING: // All but the default city
            sb.delete(0, 255);
            sb.append("select * from mycities where ").append(KEY_DEF_CITY);
            sb.append("=0 order by ").append(KEY_ROWID);
            break;
            
        default:
            // Only modes 0 to 6 exist. Any other value throws rather than returning a cursor.
            throw new IllegalArgumentException("Not supported sortField:" + sortField);
        }

        if (sortDescending) {
            sb.append(" desc");
        }
        return mDb.rawQuery(sb.substring(0), null);
    }

    /**
     * Query timezone location
     * @param cityName Name of city
     * @return ContentValue of query result
     */
    public ContentValues queryTimezoneLocation(final String cityName) {
        ContentValues content = null;
        // Returns only the first match, or null when no city matches.
        Cursor cursor = mDb.query(true, "cities_view", new String[] {
                KEY_LOCATION_NAME, KEY_TIMEZONE }, KEY_LOCATION_NAME
                + " like " + DatabaseUtils.sqlEscapeString(cityName),
                null, null, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                content = new ContentValues();
                content.put(KEY_LOCATION_NAME,
                        cursor.getString(cursor.getColumnIndex(KEY_LOCATION_NAME)));
                
                content.put(KEY_TIMEZONE,
                        cursor.getString(cursor.getColumnIndex(KEY_TIMEZONE)));
            }
            cursor.close();
        }
        return content;
    }

    /**
     * Get my city name
     * @param rowId My city row id
     * @return City name
     */
    public String getLocationName(long rowId) throws SQLException {
        String location = null;
        // Null when no row has this id or its name is NULL.
        Cursor cursor = mDb.query(true, "mycities", new String[] {
                KEY_LOCATION_NAME }, KEY_ROWID + " = " + rowId, null, null, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(KEY_LOCATION_NAME);
                location = cursor.getString(index);
            }
            cursor.close();
        }
        return location;
    }

    /**
     * Update weather data 
     * @param cv The value to update
     * @param rowId My city row id
     * @return rows affected
     */
    public int updateWeather(ContentValues cv, long rowId) {
        // Stamps the current time unless the caller set it, which keeps the row out of
        // fetchUpdateRequiredMyCities for the next 60 minutes. The caller's ContentValues gains
        // this key.
        if (!cv.containsKey(KEY_UPDATED)) {
            cv.put(KEY_UPDATED, System.currentTimeMillis());
        }
        return mDb.update("mycities", cv, KEY_ROWID + "=" + rowId, null);
    }

    /**
     * Return the max updated time for all cities
     * @return The timestamp of updated time of all cities
     */
    public long getLastUpdatedMillis() {
        long lastUpdated = 0;
        StringBuilder sb = new StringBuilder(32);
        // The aggregate always yields exactly one row. It is NULL when no city has been updated,
        // and SQLite's cursor reads that NULL as 0.
        sb.append("select max(").append(KEY_UPDATED);
        sb.append(") from mycities");
        Cursor cursor = mDb.rawQuery(sb.substring(0), null);
        if (cursor != null) {
            cursor.moveToFirst();
            lastUpdated = cursor.getLong(0);
            cursor.close();
        }

        return lastUpdated;
    }
}
