/*
 * Refreshes home-screen world-clock weather widgets in the background, one request at a time. An
 * intent's data URI carries the widget type and whether to advance to the next city, and an extra
 * marks time-only refreshes. The type selects a provider and layout, every widget id of that
 * provider is queued, and the queue is drained so each widget gets views built from the saved city
 * list. Rotation state lives in static fields that persist across intents. Whenever enough cities
 * exist, a wake-up alarm re-sends a next-city request, so the display rotates on its own.
 */
package com.dorrezo.moxiworld.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dorrezo.moxiworld.DbAdapter;
import com.dorrezo.moxiworld.MoxiWorld;
import com.dorrezo.moxiworld.R;
import com.dorrezo.moxiworld.Settings;
import com.dorrezo.moxiworld.Utils;
import com.dorrezo.moxiworld.WidgetProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

public class WidgetUpdateIntentService extends IntentService {
    /**
     * Log tag used for every message this service writes.
     */
    private static final String TAG = "WidgetUpdateIntentService";
    public static final int WIDGET_TYPE_INVALID = -1;    
    public static final int WIDGET_TYPE0 = 0;
    public static final int WIDGET_TYPE1 = 1;
    public static final int WIDGET_TYPE2 = 2;
    /**
     * Query-parameter names read from the intent's data URI; setAlarmNextCity builds its URI from
     * the same names.
     */
    public static final String WIDGET_TYPE = "widget_type";
    public static final String NEXT_CITY = "next_city";
    public static final String TIME_UPDATE = "time_update";

    /**
     * Pending widget ids, one queue per widget type; requestUpdate fills them and
     * foreachWidgetUpdate empties them.
     */
    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
    private static Queue<Integer> sAppWidgetExtIds = new LinkedList<Integer>();
    /**
     * Static so the value survives between intents; it is only reassigned when a next_city
     * parameter is present, so otherwise the last value stays in force.
     */
    private static boolean nextCityShow = false;
    private static boolean timeUpdate = false;
    private static final int DEFAULT_CITY_CNT     = 1;
    private static final int SUB_CITY_CNT         = 2;
    /**
     * The small widget rotates only with at least two cities.
     */
    private static final int TYPE0_ROTATION_CITY_CNT = 2;
    /**
     * The large widget shows one main city and two sub cities, so it is full at three.
     */
    private static final int TYPE1_VIEW_CITY_CNT     = DEFAULT_CITY_CNT + SUB_CITY_CNT; // 3;
    /**
     * The large widget rotates only with four or more cities, when the sub slots cannot already
     * show every other city.
     */
    private static final int TYPE1_ROTATION_CITY_CNT = TYPE1_VIEW_CITY_CNT + DEFAULT_CITY_CNT; // 4;
    private static final int TYPE0_VIEW_CITY_CNT     = DEFAULT_CITY_CNT;
    /**
     * Index of the city shown by the small widget; advanced on rotation and wrapped back to 0 in
     * buildWidgetView.
     */
    private static int Position = 0;
    /**
     * Cleared at the start of each buildWidgetView and set again only when the city count reaches
     * the rotation threshold; setAlarmNextCity schedules only while it is true.
     */
    private static boolean widgetDisplayUpdate = true;
    private static int defCityPos = 0;
    /**
     * Starts at 1, so the first sub slot shows the city after the default one at index 0.
     */
    private static int subCityPos = defCityPos + SUB_CITY_CNT - 1;

    private SharedPreferences mPrefs;
 
    /**
     * The string passed to the superclass names its worker thread.
     */
    public WidgetUpdateIntentService() {
        super(WidgetUpdateIntentService.class.getName());
    }

    /**
     * Types other than 0 and 1 end here without any update. All current widget ids are queued
     * first, then the queue is drained with a single RemoteViews object reused for each widget.
     */
    private void processType(int type, boolean timeUpdate) {
        
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        ComponentName provider = null;
        RemoteViews updateViews = null;

        switch( type ) {
        case WIDGET_TYPE0:
            provider = new ComponentName(this, WidgetProvider.class);
            updateViews = new RemoteViews(getPackageName(), R.layout.appwidget);
            break;
        case WIDGET_TYPE1:
            provider = new ComponentName(this, WidgetProviderExt.class);
            updateViews = new RemoteViews(getPackageName(), R.layout.appwidget_ext);
            break;
        default:
            return;
        }

        requestUpdate(type, manager.getAppWidgetIds(provider));
        foreachWidgetUpdate(type, updateViews, timeUpdate);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        int type = WIDGET_TYPE_INVALID;
        // Without a data URI the type cannot be known, so the request is dropped.
        Uri data = intent.getData();
        
        if( data != null ) {
            String strType = data.getQueryParameter(WIDGET_TYPE);
            if( !TextUtils.isEmpty(strType) ) {
                // A non-numeric value makes parseInt throw, ending this request.
                type = Integer.parseInt(strType);
            }
            String strNextCity = data.getQueryParameter(NEXT_CITY);
            if( !TextUtils.isEmpty(strNextCity) ) {
                // Only the exact text "true" enables the next-city step; any other non-empty value
                // disables it.
                nextCityShow = (strNextCity.equals("true") == true);
            }
            if( type == WIDGET_TYPE_INVALID ) {
                Log.e(TAG, ">> WIDGET_TYPE_INVALID << Service Stop");
                return;
            }
            Log.v(TAG," Update Widget intent type : " + type);
        } else {
            Log.e(TAG, ">> Not, WidgetProvider Type setting << Service Stop");
            return;
        }
        
        // Preferences must be loaded before processType, since the temperature unit and the alarm
        // period are read from them.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        timeUpdate = intent.getBooleanExtra(TIME_UPDATE, false);

        processType(type, timeUpdate);

    }

    /**
     * Cancels any pending next-city alarm for this type, then sets a new one if rotation is on.
     * The URI, e.g. "custom?widget_type=1&next_city=true", makes the intents differ by type, so
     * each type keeps its own alarm. It comes back to onHandleIntent as a next-city request.
     */
    public void setAlarmNextCity(int type) {

        final Intent updateIntent = new Intent(this, WidgetUpdateIntentService.class);
        updateIntent.setData(Uri.parse("custom" + "?" + WIDGET_TYPE+"="+type + "&" + NEXT_CITY +"=true"));
        PendingIntent pendingService = PendingIntent.getService(this, 0, updateIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingService);
        if( widgetDisplayUpdate == true ) {
            // The period is stored in seconds; e.g. 60 becomes 60000 ms, so the alarm fires a
            // minute from now.
            long PeriodTime = Settings.getWidgetUpdate(mPrefs);
            PeriodTime *= 1000; // second to mil second
    
            Time currTime = new Time();
            currTime.set(System.currentTimeMillis() + PeriodTime);
            long UpdateTime = currTime.toMillis(false);
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, UpdateTime, pendingService);
        }
    }

    /**
     * Ids are appended, not replacing earlier ones; ids for any other type are ignored.
     */
    public static void requestUpdate(int type, int[] appWidgetIds) {
        switch( type ) {
        case WIDGET_TYPE0:
            for(int wid : appWidgetIds) {
                sAppWidgetIds.add(wid);
            }
            break;
        case WIDGET_TYPE1:
            for(int wid : appWidgetIds) {
                sAppWidgetExtIds.add(wid);
            }
            break;
        }
    }

    /**
     * Unknown types report no work, which ends the loop in foreachWidgetUpdate at once.
     */
    private static boolean hasMoreUpdates(int type) {
        switch( type ) {
        case WIDGET_TYPE0:
            return !sAppWidgetIds.isEmpty();
        case WIDGET_TYPE1:
            return !sAppWidgetExtIds.isEmpty();
        }

        return false;
        
    }
    
    /**
     * Only called after hasMoreUpdates confirms the type's queue is non-empty, so each branch
     * normally polls its own queue. Returns 0 when no id is found.
     */
    private static int getNextUpdate(int type) {
        switch( type ) {
        case WIDGET_TYPE0:
            if( sAppWidgetIds.peek() != null ) {
                return sAppWidgetIds.poll();
            }
            // falls through
        case WIDGET_TYPE1:
            if( sAppWidgetExtIds.peek() != null ) {
                return sAppWidgetExtIds.poll();
            }
        }
        return 0;
    }

    /**
     * Builds views and pushes them once per queued id. Because buildWidgetView also advances
     * rotation and reschedules the alarm, each widget in the queue runs that step again.
     */
    public void foreachWidgetUpdate(int type, RemoteViews updateViews, boolean timeUpdate) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        while(hasMoreUpdates(type)) {
            int wid = getNextUpdate(type);
            RemoteViews localViews = buildWidgetView(type, updateViews, timeUpdate);
            if( localViews != null ) {
                manager.updateAppWidget(wid, localViews);
            }
        }
    }

    /**
     * Returns null, so the service cannot be bound and is only used through started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Holds the finished display strings and icon resource for one city row.
     */
    private class WeatherInfo {
        WeatherInfo(int icon, String city, String time, String tempNow, String date,
                           String amPm, String tempHiLow, String status) {
            mIcon = icon;
            mCity = city;
            mTime = time;
            mTempNow = tempNow;
            mDate = date;
            mAmPm = amPm;
            mTempHighLow = tempHiLow;
            mStatus = status;

        }
        public int mIcon = 0;
        public String mCity = null;
        public String mTime = null;
        public String mTempNow = null;
        public String mDate = null;
        public String mAmPm = null;
        public String mTempHighLow = null;
        public String mStatus = null;
    }

    /**
     * Reads the city row at pos and formats it for display. Returns null when the cursor cannot
     * move there, e.g. pos 3 in a two-row cursor; callers then leave those views unchanged. Time,
     * date and day/night icon all use the city's own time zone.
     */
    private WeatherInfo getWeatherInfo(Cursor c, int pos, int imageType) {
        WeatherInfo w = null;
        boolean moved = c.moveToPosition(pos);
        if(moved){
            String wCity = c.getString(c.getColumnIndex("city"));
            String wStatus = c.getString(c.getColumnIndex("brief0"));
            final TimeZone bufTimeZone = Utils.getTimeZone(c.getString(c.getColumnIndex("timezone")), false);
            
            boolean isDaytime = Utils.isDaytime(bufTimeZone);

            // Get current date and time
            Date today = new Date();
            SimpleDateFormat formattime;
            if(Utils.isSystem24HourMode(this)) {
                // 24-hour mode
                formattime = new SimpleDateFormat("HH:mm");
            } else {
                // Non 24-hour mode - the 24-hour field after the space decides AM/PM
                formattime = new SimpleDateFormat("hh:mm H");
            }
                    
                // Get the date in the system date format
            final DateFormat df = new SimpleDateFormat(Utils.getSystemDateFormat(this));
            formattime.setTimeZone(bufTimeZone);  // Show the city's local time
            df.setTimeZone(bufTimeZone);
            
            String wTime;
            String wAmPm;
            String datetime = formattime.format(today);
            // In 12-hour mode, e.g. "03:15 15" splits into time "03:15" and hour 15, giving "PM".
            // The 24-hour format has no space, so the whole string is the time and the AM/PM text
            // is one space.
            int index = datetime.indexOf(' ',0);
            if (index > 0) {
                wTime = datetime.substring(0,index);
                int hour = Integer.parseInt(datetime.substring(index+1)); // 0-23 hour of day
                if( hour >= 12 ) {
                   wAmPm = "PM";
                } else {
                   wAmPm = "AM";
                }
            } else {
                wTime = datetime;
                wAmPm = " ";                
            }
            final String wDate = df.format(today);
            final int bufIcon = c.getInt(c.getColumnIndex("icon0"));
            // The image type picks the large or small icon set; day or night is decided from the
            // city's time zone.
            int wIcon = Utils.getWeatherIconRid(imageType , isDaytime,bufIcon );
            
            int bufHigh = c.getInt(c.getColumnIndex("high0"));
            int bufLow  = c.getInt(c.getColumnIndex("low0"));
            int bufNow  = c.getInt(c.getColumnIndex("curr"));
            // Validity is tested on the stored values before any Fahrenheit conversion, so a
            // sentinel value is never shown as a converted number.
            boolean highInvalid = Math.abs(bufHigh) >= DbAdapter.INVALID_TEMPERATURE;
            boolean lowInvalid = Math.abs(bufLow) >= DbAdapter.INVALID_TEMPERATURE;
            boolean nowInvalid = Math.abs(bufNow) >= DbAdapter.INVALID_TEMPERATURE;

               
            String tempUnit = null;

            // Unicode char for celsius or fahrenheit
            if (Settings.isCelsius(mPrefs)) {
                tempUnit = getString(R.string.degree_c);        
            } else {           
                tempUnit = getString(R.string.degree_f);
                bufHigh = Utils.degreeC2F(bufHigh);
                bufLow  = Utils.degreeC2F(bufLow);
                bufNow  = Utils.degreeC2F(bufNow);                
                
            }    
            
            String wTempNow = nowInvalid
                    ? "?"
                    : bufNow + tempUnit;
            // Gives e.g. "H:25" plus the degree sign and "/L:?" when only the low is missing; the
            // unit letter appears only in the current temperature.
            String wTempHighLow = "H:" + (highInvalid
                    ? "?"
                    : (bufHigh + getString(R.string.degree))) + "/"
                                        + "L:"
                                        + (lowInvalid
                                        ? "?"
                                        : (bufLow + getString(R.string.degree)));            
            
            w = new WeatherInfo(wIcon, wCity, wTime, wTempNow, wDate, wAmPm, wTempHighLow, wStatus);
            
        }

        return w;
    }

    /**
     * Maps a counter to a row index that skips row 0, the default city. With 4 cities, pos 4 gives
     * 4 % 4 = 0, then 1. With a single city the result stays 0.
     */
    private int nextSubCityPosition(int pos, int cnt) {

        int position = (pos % cnt);
        // skip the default city
        if(position == 0) {
            position = (position+1) % cnt;
        }
        return position;
    }

    /**
     * Fills the shared RemoteViews from the city list and returns that same object. Sets the click
     * action, decides whether rotation and its alarm are on, advances the rotation counters, then
     * writes either the city fields or the no-data state.
     */
    private RemoteViews buildWidgetView(int type, RemoteViews updateViews, boolean timeUpdate) {

        final DbAdapter dbHelper = DbAdapter.getInstance(this);
        
        Intent defineIntent = new Intent(this, MoxiWorld.class);
        defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping anywhere on the widget layout opens the main activity, reusing an existing
        // instance through CLEAR_TOP.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, defineIntent, 0);
        updateViews.setOnClickPendingIntent(R.id.WidgetLayout, pendingIntent);
        
        widgetDisplayUpdate = false;
        Cursor c = null;
        try {
            // Rows come sorted with the default city first, which the large widget relies on by
            // reading row 0 as the main city.
            c = dbHelper.fetchAllMyCities(Settings.SORT_BY_DEF_CITY, false); // get widget city list
            int cityCheckCnt = c.getCount();
            if( c != null && cityCheckCnt > 0  ) {
                if( type == WIDGET_TYPE0 ) {
                    if(cityCheckCnt >= TYPE0_ROTATION_CITY_CNT) {
                        widgetDisplayUpdate = true;
                        setAlarmNextCity(type);
                    }
                    // Time-only refreshes keep the current city, so only a next-city request moves
                    // the position.
                    if((nextCityShow == true) && (timeUpdate == false)) {
                        Position++;
                    }
                    // Also resets a position left past the end after cities were removed.
                    if(Position >= cityCheckCnt) {
                        Position = 0;
                    }
                } else if ( type == WIDGET_TYPE1 ) {
                    if(cityCheckCnt >= TYPE1_ROTATION_CITY_CNT) {
                        widgetDisplayUpdate = true;
                        setAlarmNextCity(type);
                    }
                    // The main slot always shows row 0; only the sub slots rotate.
                    defCityPos = 0;
                    if((nextCityShow == true) && (timeUpdate == false)) {
                        subCityPos++;
                    }
                    // Wraps back to 1, the first non-default row. E.g. with 4 cities, subCityPos
                    // runs 1, 2, 3 and then 4 resets to 1.
                    if(subCityPos >= cityCheckCnt) {
                        subCityPos = SUB_CITY_CNT-1;
                    }
                }

                WeatherInfo w = null;
                if ( type == WIDGET_TYPE1 ) {
                    // Main slot of the large widget uses the large icon set.
                    w=getWeatherInfo(c, defCityPos, Utils.WIDGET); // big size
                    if(w != null){
                        updateViews.setImageViewResource(R.id.WeatherIcon, w.mIcon);
                        updateViews.setTextViewText(R.id.CityName, w.mCity);
                        updateViews.setTextViewText(R.id.Time, w.mTime);
                        updateViews.setTextViewText(R.id.Temp, w.mTempNow);
                        updateViews.setTextViewText(R.id.Date, w.mDate);
                        updateViews.setTextViewText(R.id.AmPm, w.mAmPm);
                        updateViews.setTextViewText(R.id.TempMinMax, w.mTempHighLow);
                        updateViews.setTextViewText(R.id.WeatherStatus, w.mStatus);
                        updateViews.setViewVisibility(R.id.ShowCityDataLayout, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.ShowSubCityDataLayout, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.NoCityData, View.GONE);
                    }
                    
                    // With 4 cities and subCityPos 3, the first sub slot shows row 3 and the next
                    // call gives (4 % 4) = 0, skipped to 1.
                    int nextSubCity = nextSubCityPosition(subCityPos, c.getCount());
                    w=getWeatherInfo(c, nextSubCity, Utils.SMALL); // small size
                    
                    // With a single city the index is 0, the default city, so the slot is hidden
                    // instead of repeating it.
                    if(w != null && cityCheckCnt >= SUB_CITY_CNT){
                        updateViews.setViewVisibility(R.id.ShowSubCityDataLayout1, View.VISIBLE);
                        updateViews.setImageViewResource(R.id.SubWeatherIcon1, w.mIcon);
                        updateViews.setTextViewText(R.id.SubCityName1, w.mCity);
                        updateViews.setTextViewText(R.id.SubTemp1, w.mTempNow);
                        updateViews.setTextViewText(R.id.SubTime1, w.mTime);
                        updateViews.setTextViewText(R.id.SubAmPm1, w.mAmPm);
                        updateViews.setTextViewText(R.id.SubWeatherStatus1, w.mStatus);
                    }else{
                        updateViews.setViewVisibility(R.id.ShowSubCityDataLayout1, View.GONE);
                    }

                    nextSubCity = nextSubCityPosition(nextSubCity+1, c.getCount());
                    w=getWeatherInfo(c, nextSubCity, Utils.SMALL); // small size
                    // The second sub slot needs three cities, so with two it is hidden rather than
                    // showing the same city again.
                    if(w != null && cityCheckCnt >= TYPE1_VIEW_CITY_CNT) {
                        
                        updateViews.setViewVisibility(R.id.ShowSubCityDataLayout2, View.VISIBLE);
                        updateViews.setImageViewResource(R.id.SubWeatherIcon2, w.mIcon);
                        updateViews.setTextViewText(R.id.SubCityName2, w.mCity);
                        updateViews.setTextViewText(R.id.SubTemp2, w.mTempNow);
                        updateViews.setTextViewText(R.id.SubTime2, w.mTime);
                        updateViews.setTextViewText(R.id.SubAmPm2, w.mAmPm);
                        updateViews.setTextViewText(R.id.SubWeatherStatus2, w.mStatus);
                    }else{
                        updateViews.setViewVisibility(R.id.ShowSubCityDataLayout2, View.GONE);
                    }


                } else {
                    // The small widget shows only the city at Position, with the large icon set.
                    w=getWeatherInfo(c, Position, Utils.WIDGET); // big size
                    if (w != null){
                        updateViews.setImageViewResource(R.id.WeatherIcon, w.mIcon);
                        updateViews.setTextViewText(R.id.CityName, w.mCity);
                        updateViews.setTextViewText(R.id.Time, w.mTime);
                        updateViews.setTextViewText(R.id.Temp, w.mTempNow);
                        updateViews.setTextViewText(R.id.Date, w.mDate);
                        updateViews.setTextViewText(R.id.AmPm, w.mAmPm);
                        updateViews.setTextViewText(R.id.TempMinMax, w.mTempHighLow);
                        updateViews.setTextViewText(R.id.WeatherStatus, w.mStatus);
                        updateViews.setViewVisibility(R.id.ShowCityDataLayout, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.NoCityData, View.GONE);
                    }
                }
            } else { // no cities, no data
                // An empty list shows the no-data view and hides the city layouts; the large
                // widget also hides its sub-city area.
                updateViews.setViewVisibility(R.id.NoCityData, View.VISIBLE);
                updateViews.setViewVisibility(R.id.ShowCityDataLayout, View.GONE);
                if ( type == WIDGET_TYPE1 ) {
                    updateViews.setViewVisibility(R.id.ShowSubCityDataLayout, View.GONE);
                }

            }
        } finally {
            // The cursor is closed even if building the views throws.
            if (c != null)
                c.close();
        }

        // The same object passed in is returned, so changes from earlier widgets in the loop carry
        // over to later ones.
        return updateViews;
    }

}
