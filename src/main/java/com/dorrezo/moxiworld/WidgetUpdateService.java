package com.dorrezo.moxiworld;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

/**
 * Collects widget IDs in a shared queue and renders them on one background thread, then schedules
 * itself again to rotate through cities.
 */
public class WidgetUpdateService extends Service implements Runnable  {
	private final static String TAG = "WidgetUpdateService";

	public static final String NEXT_CITY = "next_city";
      /**
       * sLock guards the ID queue, sThreadRunning and nextCityShow.
       */
      private static Object sLock = new Object();
      private static boolean sThreadRunning = false;
      // Keep track of all IDs that need updates
      private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
      
      private static boolean nextCityShow = false;
      private static int Position = 0;
      private static boolean widgetDisplayUpdate=true; //enable display update by timer
      
      private SharedPreferences mPrefs;

      
	/**
	 * Duplicate IDs are queued again and updated once per entry.
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
        	for (int appWidgetId : appWidgetIds) {
        		sAppWidgetIds.add(appWidgetId);
			}
        }
	}

	/**
	 * Clears sThreadRunning under the same lock as the empty check, so an ID queued after this
	 * starts a new thread instead of waiting in the queue.
	 */
	private static boolean hasMoreUpdates() {
		boolean hasMore;
        synchronized (sLock) {
        	hasMore = !sAppWidgetIds.isEmpty();
        	if (!hasMore) sThreadRunning = false;
        }
        return hasMore;
	}
		
	private static int getNextUpdate() {
		int next;
        synchronized (sLock) {
        	// An empty queue yields 0 instead of unboxing a null.
        	next = sAppWidgetIds.peek() == null? 0 : sAppWidgetIds.poll();
        }
        return next;
	}
	
	
	/**
	 * Every start queues all placed widgets; a missing NEXT_CITY extra counts as true, as does the
	 * missing intent of a restart after the system killed the service.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
        Log.d(TAG, "Requested UPDATE_ALL action");
        // Update all widgets by obtaining list of widget instances and
        // passing off for processing.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        requestUpdate(manager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class)));
        
        // Obtain handle to preferences that decide update behavior
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (!Settings.isAutomaticUpdates(mPrefs))
		{//if automatic updates are NOT turned on, need to stop the update service.
			UpdateService.unschedule(this, UpdateService.FLAG_WIDGET);
		}
        startThread(this, intent == null || intent.getBooleanExtra(NEXT_CITY, true));
	}

      /**
       * Only one worker thread at a time. nextCityShow is still overwritten when one is running,
       * so that thread uses the latest value.
       */
      private static void startThread(WidgetUpdateService context, boolean next_city_show) {
          synchronized (sLock) {
        	nextCityShow=next_city_show;
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(context).start();
            }
        }
	}
      
     //runs in a background Thread
    public void run() {
        Log.d(TAG, "Processing thread started");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        //build the views once before the hasMoreUpdates() loop
        RemoteViews views;
        // One view is built and sent to every queued ID, so all widgets show the same city.
        views = buildWidgetView();
        while (hasMoreUpdates()) {
        		if (views!=null)
        			appWidgetManager.updateAppWidget(getNextUpdate(), views);
        }
        
        if (!nextCityShow){
        	stopSelf();
        	return;
        }
        
        final Intent intent = new Intent(this, WidgetUpdateService.class); 
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NEXT_CITY, true);
        // The same component and request code 0 give the same PendingIntent, so the cancel below
        // drops any earlier rotation alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        long currTime = System.currentTimeMillis();
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent);
        //only run the next time update if needed (we have multiple cities)
        if  (widgetDisplayUpdate){
        	Time t = new Time();
        	// Setting is in seconds; 1000L keeps the product in long, e.g. 10 gives 10,000 ms.
        	t.set(currTime + Settings.getWidgetUpdate(mPrefs) * 1000L);
        	long updatetime=t.toMillis(false);
        	Log.d(TAG, "Requesting next update at " + updatetime + ", now : " + System.currentTimeMillis());
        	// Schedule event to update widget when it's scheduled to change
        	alarm.set(AlarmManager.RTC_WAKEUP, updatetime, pendingIntent);
        }
    	stopSelf();
    }

      
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	//construct the widget view with the data of the current city
	private RemoteViews buildWidgetView() {
		DbAdapter dbHelper = DbAdapter.getInstance(this);
		Cursor cursor=dbHelper.fetchAllMyCities(Settings.SORT_BY_WIDGET, false);
		int imgRid=0;
		String city=null, currtime=null, temp=null, current_date=null,amOrpm=null, tmax=null, status=null;
		//Build with the initial widget_layout initially
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget);
		//clicking event, open up MainView for the widget
		Intent intent = new Intent(this, MainView.class); 
		// Clear any previous instance of MainView and open new instance of MainView		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		//register onClick to the widget
		views.setOnClickPendingIntent(R.id.WidgetLayout, pendingIntent);	
		// Reset on every build; only two or more cities turn rotation back on.
		widgetDisplayUpdate=false;//assume only need to do update once, i.e., just one city		
		if ((cursor != null) && (cursor.getCount() > 0))
		{
			if (cursor.getCount()>=2)
				widgetDisplayUpdate=true;//to trigger the second city the update_display_timer must be set
			// Position advances only when rotating and wraps to 0, e.g. with 3 cities 0, 1, 2, 0.
			// A shrunken list also falls back to 0.
			if (nextCityShow)
				Position++;
			if (Position>=cursor.getCount())
				Position=0;
			try {
				if (cursor.moveToPosition(Position)){
					boolean is24Hours = Utils.isSystem24HourMode(this);
					city=cursor.getString(cursor.getColumnIndex("city"));
					status=cursor.getString(cursor.getColumnIndex("brief0"));
		
					TimeZone bufTimeZone=Utils.getTimeZone(cursor.getString(cursor.getColumnIndex("timezone")),false);
					boolean daytime=Utils.isDaytime(bufTimeZone);
					Date buffDate=new Date();
					SimpleDateFormat sdf; 
					if (is24Hours)
						 sdf = new SimpleDateFormat("HH:mm");
					else
						 sdf = new SimpleDateFormat("hh:mm"+" H");
					SimpleDateFormat sdfdate=new SimpleDateFormat(Utils.getSystemDateFormat(this));
							
					sdf.setTimeZone(bufTimeZone);
					sdfdate.setTimeZone(bufTimeZone);
							
					String datetime=sdf.format(buffDate);
					int indexOfspace=datetime.indexOf(' ',0);
					// A space appears only with the 12-hour pattern.
					if (indexOfspace>0){
						currtime=datetime.substring(0,indexOfspace);
						if (Integer.parseInt(datetime.substring(indexOfspace+1))>=12)
							amOrpm="PM";
						else
							amOrpm="AM";
					}
					else{
						currtime=datetime;
						amOrpm=" ";
					}
					current_date=sdfdate.format(buffDate);
					int icon=cursor.getInt(cursor.getColumnIndex("icon0"));
					imgRid=Utils.getWeatherIconRid(Utils.WIDGET,daytime, icon); 
					
					int high=cursor.getInt(cursor.getColumnIndex("high0"));
					int low=cursor.getInt(cursor.getColumnIndex("low0"));
					int curr=cursor.getInt(cursor.getColumnIndex("curr"));
					// Checked on the stored Celsius values, before any Fahrenheit conversion;
					// invalid fields show "?".
					boolean highinvalid = Math.abs(high) >= DbAdapter.INVALID_TEMPERATURE;
					boolean lowinvalid = Math.abs(low) >= DbAdapter.INVALID_TEMPERATURE;
					boolean currinvalid = Math.abs(curr) >= DbAdapter.INVALID_TEMPERATURE;
					String degree=null;
					if (Settings.isCelsius(mPrefs))	
					{
						degree=getString(R.string.degree_c);
					}
					else{
						degree=getString(R.string.degree_f);
						high=Utils.degreeC2F(high);
						low=Utils.degreeC2F(low);
						curr=Utils.degreeC2F(curr);
					}	
					
					temp=(currinvalid ? "?" : curr+degree);
					tmax="H:"+(highinvalid? "?" : high+ getString(R.string.degree)
							)+"/"+"L:"+(lowinvalid? "?" : low+ getString(R.string.degree));
				}			
			}
			finally {
				// Closed even if reading a column throws.
				cursor.close();
			}
			views.setImageViewResource(R.id.WeatherIcon, imgRid);
			views.setTextViewText(R.id.CityName, city);						
			views.setTextViewText(R.id.Time,currtime);
			views.setTextViewText(R.id.Temp,temp);
			views.setTextViewText(R.id.Date,current_date);
			views.setTextViewText(R.id.AmPm,amOrpm);
			views.setTextViewText(R.id.TempMinMax,tmax);
			views.setTextViewText(R.id.WeatherStatus,status);	
			views.setViewVisibility(R.id.ShowCityDataLayout, View.VISIBLE);
			views.setViewVisibility(R.id.NoCityData, View.GONE);
		}	
		else{
			// A non-null but empty cursor is closed here.
			if (cursor != null)
				cursor.close();
			views.setViewVisibility(R.id.NoCityData, View.VISIBLE);
			views.setViewVisibility(R.id.ShowCityDataLayout, View.GONE);
		}	
		return views;
		
	}  
}
