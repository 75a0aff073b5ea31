/*
 * Keeps the home-screen widget current while at least one instance of it is placed. onEnabled arms
 * a wall-clock alarm and, depending on the automatic-updates preference, schedules or cancels
 * background weather updates; onDisabled undoes both. Each broadcast reaching onReceive is
 * forwarded to WidgetUpdateIntentService with a widget-type URI. The minute-tick action and
 * package replacement are sent as display-only time updates, and each re-arms the alarm, so the
 * ticks keep chaining one minute at a time.
 */
package com.dorrezo.moxiworld;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.dorrezo.moxiworld.widget.WidgetUpdateIntentService;

public class WidgetProvider extends AppWidgetProvider {

	public static final String THISAPPNAME = "com.dorrezo.moxiworld";
	public static final String THISCLASS = THISAPPNAME + ".WidgetProvider";
	public static final int THIS_WIDGET_TYPE = 0;
	public static final String WIDGET_UPDATE = THISAPPNAME + ".APPWIDGET_UPDATE";
	public static final String WIDGET_TIME_UPDATE = THISAPPNAME + ".APPWIDGET_TIME_UPDATE";
    public static final String TAG = "Widget";
	public static final long UPDATE_INTERVAL = 3000;
	public static final boolean  AUTO_UPDATE_BY_ALARM = true;//auto update time by alarm
	public static final boolean  TEST_UPDATE = false;
	
	private static WidgetProvider sInstance;
	private SharedPreferences mPrefs;

    
    //send the standard APPWIDGET_UPDATE action to this provider
    public static void WidgetUpdate(Context context){	 
		// An explicit component makes the broadcast reach only this provider, whose base class
		// routes ACTION_APPWIDGET_UPDATE to its update callback.
		Intent intent = new Intent(context, WidgetProvider.class); 
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		context.sendBroadcast(intent);   	   
    }
	/**
	 * Cancels before setting because an equal action with request code 0 matches the same
	 * PendingIntent, so repeated calls leave at most one pending minute alarm; passing false only
	 * cancels.
	 */
	private void setNextTimeUpdate(Context context, boolean set){
		//AUTO_UPDATE_BY_ALARM
		Intent intent=new Intent(WIDGET_TIME_UPDATE);
		PendingIntent pendingIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarm=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);                			 
		alarm.cancel(pendingIntent); 
		Log.d(TAG, "60s Widgetupdate Alarm pendingIntent >> Cancel <<");		
		if (set && AUTO_UPDATE_BY_ALARM)
		{
			long currentTime=System.currentTimeMillis();
			// Example: now = 125300 ms gives temp1 = 185300 and temp2 = 180000, so the alarm fires
			// at 181000, one second past the next whole minute of epoch time.
			long temp1=currentTime+60000; //move into the next minute
			long temp2=temp1-temp1%60000; //trunk to times of the minute
			Time t = new Time();t.set(temp2+1000);//try to trigger within the first sec
			long updatetime=t.toMillis(false);
			Log.v(TAG, "Requesting next Time update at " + updatetime + ", now : " + System.currentTimeMillis());
			// Schedule event to update widget when it's scheduled to change
			alarm.set(AlarmManager.RTC_WAKEUP, updatetime, pendingIntent);
			Log.d(TAG, "60s Widgetupdate Alarm pendingIntent >> Set <<");		    	   
		}	
	}
    public boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds
        (new ComponentName(THISAPPNAME,THISCLASS)); 
        // Widgets placed with an unchanged package and class name are counted here.
        return (ids.length > 0); 
    }
    
    /**
     * Lazily created under the class lock; the system builds its own receiver instances for
     * broadcasts, so this object's mPrefs is not shared with them.
     */
    public static synchronized WidgetProvider getInstance() {
        if (sInstance == null) {
        	sInstance = new WidgetProvider();
        }
        return sInstance;
    }
	@Override
    public void onEnabled(Context context) {
        // Loaded here because mPrefs is never set at construction.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        //start up the time update alarm
		setNextTimeUpdate(context, true);
		//start up update service to pull down weather updates in background.
		if (Settings.isAutomaticUpdates(mPrefs)){
			UpdateService.schedule(context, Settings.DEFAULT_UPDATE_INTERVAL, false,
					UpdateService.FLAG_WIDGET);
		} else {
			// With automatic updates off, only the manual schedule is cancelled and nothing new is
			// scheduled.
			UpdateService.unschedule(context, UpdateService.FLAG_MANUAL);//cancelled manual update
		}		
        super.onEnabled(context);    	
    }

   
    @Override
    public void onDisabled(Context context) {
        // stop all the alarms and service
    	setNextTimeUpdate(context,false);    	
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (Settings.isAutomaticUpdates(mPrefs))
        	UpdateService.unschedule(context, UpdateService.FLAG_WIDGET);
		else
			UpdateService.unschedule(context, UpdateService.FLAG_MANUAL);//cancelled manual update   
        super.onDisabled(context);
    }    
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Runs first so standard widget actions still reach onEnabled, onDisabled and the update
    	// callback.
    	super.onReceive(context, intent);
    	String action =intent.getAction();
		Intent updateIntent = new Intent(context, WidgetUpdateIntentService.class);		    	
    	updateIntent.setData(Uri.parse("custom?widget_type="+THIS_WIDGET_TYPE));
    	// With no placed widget nothing starts and the alarm is not re-armed, which ends the
    	// minute chain.
    	if (hasInstances(context))
    	{
    		Log.v(TAG, "update Widget : "+action+"widget type : " + THIS_WIDGET_TYPE);
			// Other actions start the service with the plain widget-type URI and no time_update
			// extra.
			if (WIDGET_TIME_UPDATE.equals(action)||Intent.ACTION_PACKAGE_REPLACED.equals(action)) 
			{
				updateIntent.putExtra("time_update", true);
				//time update only update display not next city data
				updateIntent.setData(Uri.parse("custom?widget_type="+THIS_WIDGET_TYPE+"&"+WidgetUpdateService.NEXT_CITY+ "=false"));
				//setup next time update, in case this is ACTION_PACKAGE_REPLACED
				setNextTimeUpdate(context, true);
			}	
			
    		context.startService(updateIntent); 
    	}
    }				

}
