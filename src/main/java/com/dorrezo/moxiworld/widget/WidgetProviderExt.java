/*
 * Keeps an extended home-screen widget refreshed by starting WidgetUpdateIntentService and by
 * running a one-minute alarm chain. onEnabled starts the chain and schedules or unschedules
 * UpdateService by the automatic-updates preference, and onDisabled cancels both. onReceive starts
 * the service only while widgets of this component exist. On the alarm's own broadcast it asks for
 * a time-only refresh and re-arms the next alarm, so the chain ends once no widget is left.
 */
package com.dorrezo.moxiworld.widget;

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

import com.dorrezo.moxiworld.Settings;
import com.dorrezo.moxiworld.UpdateService;

public class WidgetProviderExt extends AppWidgetProvider {

	    public static final String THISAPPNAME = "com.dorrezo.moxiworld";
	    public static final String THISCLASS   = "com.dorrezo.moxiworld.widget.WidgetProviderExt";

	    public static final int THIS_WIDGET_TYPE = 1;

	    public static final String TAG = "WidgetExt";
	    /**
	     * When true, onReceive starts the service even if no widget of this component is placed.
	     */
	    public static final boolean TEST_UPDATE = false;

	    public static final String WIDGET_UPDATE = "com.dorrezo.moxiworld.APPWIDGET_EXT_UPDATE";
	    public static final String WIDGET_TIME_UPDATE = "com.dorrezo.moxiworld.APPWIDGET_EXT_TIME_UPDATE";

	    public static final long UPDATE_INTERVAL = 3 * 1000;	// ミリ秒:60000=1分
	    public static final boolean AUTO_UPDATE_BY_ALARM = true;

	    private SharedPreferences mPrefs = null;

	 // ----------------------------------------------------------------------------------------------

	    public boolean hasInstances(Context context) {
	        // True when the widget host holds at least one id for the component named by
	        // THISAPPNAME and THISCLASS; an empty id array means none is placed.
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        ComponentName thisAppWidgetComponentName = new ComponentName(THISAPPNAME, THISCLASS);

	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
	        int widgetNum = appWidgetIds.length;

	        if(widgetNum>0) {
	            return true;
	        } else return false;
	    }

	    /**
	     * Cancels any pending minute alarm and, when setAlarm is true, sets a new one-shot alarm.
	     * The PendingIntent rebuilt from the same action and request code matches the earlier one,
	     * so cancelling first keeps at most one alarm pending.
	     */
	    private void setNextTimeUpdate(Context context, boolean setAlarm) {

	        final Intent updateTimeIntent = new Intent(WIDGET_TIME_UPDATE);

	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateTimeIntent, 0);

	        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarm.cancel(pendingIntent);
	        Log.d(TAG, "60s Widgetupdate Alarm pendingIntent >> Cancel <<");

	        if (setAlarm) {
	            final Time time = new Time();
	            long tempTime = System.currentTimeMillis();

	            // INTERVAL_FIFTEEN_MINUTES/15 is 60000 ms. Example: now 125500 becomes 185500;
	            // 185500 % 60000 is 5500, so the minute boundary is 180000 and the alarm time is
	            // 181000. At an exact boundary such as 120000 the alarm still lands at 181000, a
	            // full minute later.
	            tempTime += AlarmManager.INTERVAL_FIFTEEN_MINUTES/15;

	            // 次の分の境界 + 1s
	            time.set(tempTime - tempTime % (AlarmManager.INTERVAL_FIFTEEN_MINUTES/15) + 1000L);   // 1s

	            final long nextUpdate = time.toMillis(false);
	            Log.v(TAG, "Requesting next Time update at " + nextUpdate + ", now : " + System.currentTimeMillis());

	            // The alarm fires once. The chain continues only because onReceive re-arms it on
	            // each WIDGET_TIME_UPDATE.
	            alarm.set(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);
	            Log.d(TAG, "60s Widgetupdate Alarm pendingIntent >> Set <<");
	        }
	    }

	    // ----------------------------------------------------------------------------------------------

	    private static WidgetProviderExt sInstance = null;
	    public static synchronized WidgetProviderExt getInstance()
	    {
	        if ( null == sInstance) {
	            sInstance = new WidgetProviderExt();
	        }
	        return sInstance;
	    }


	    /**
	     * Sends an explicit update broadcast to this class with no widget ids. It reaches
	     * onReceive, which, if widgets exist, starts the service with the plain widget_type data
	     * rather than the time-only form.
	     */
	    public static void WidgetUpdate(Context context){
	        Intent updateIntent = new Intent(context, WidgetProviderExt.class);
	        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

	        context.sendBroadcast(updateIntent);
	    }

	    // ----------------------------------------------------------------------------------------------

	    @Override
	    public void onEnabled(Context context) {

	        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

	     // 60s毎の時刻更新アラーム -----
	        setNextTimeUpdate(context, true);

	        // With automatic updates on, UpdateService is scheduled at the default interval under
	        // FLAG_WIDGET; otherwise any FLAG_MANUAL schedule is removed.
	        if (Settings.isAutomaticUpdates(mPrefs)) {
	            UpdateService.schedule(context, Settings.DEFAULT_UPDATE_INTERVAL, false,
	                    UpdateService.FLAG_WIDGET);
	        }
	        else {
	            UpdateService.unschedule(context, UpdateService.FLAG_MANUAL);
	        }
	        super.onEnabled(context);
	    }

	    @Override
	    public void onDisabled(Context context) {

	        setNextTimeUpdate(context, false);

	        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	        // Chooses the flag by the same preference test as onEnabled, with the preference read
	        // afresh here.
	        if (Settings.isAutomaticUpdates(mPrefs)) {
	            UpdateService.unschedule(context, UpdateService.FLAG_WIDGET);
	        }
	        else {
	            UpdateService.unschedule(context, UpdateService.FLAG_MANUAL);
	        }
	        super.onDisabled(context);
	    }

	 // ----------------------------------------------------------------------------------------------
	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
	        // The base class first dispatches enable, disable and update broadcasts to the
	        // callbacks above; every action then reaches the checks below.
	        super.onReceive(context, intent);

	        final String action = intent.getAction();

	        final Intent updateIntent = new Intent(context, WidgetUpdateIntentService.class );
	      // 選択都市を表示
	        updateIntent.setData(Uri.parse("custom?widget_type="+THIS_WIDGET_TYPE));

	        // With no widget placed, nothing is started and the alarm is not re-armed.
	        if (TEST_UPDATE||hasInstances(context)) {
	            Log.v( TAG, "update Widget : " + action + "widget type : "+ THIS_WIDGET_TYPE );
	            // The minute alarm and a package replacement both get next_city=false and the
	            // time_update extra, and both re-arm the alarm.
	            if ( WIDGET_TIME_UPDATE.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
	            // 時刻のみ更新（次の都市へは切り替えない）
	                updateIntent.setData( Uri.parse("custom?widget_type="+THIS_WIDGET_TYPE+"&next_city=false"));
	                updateIntent.putExtra("time_update", true);

	             // 60s Alarm再セット
	                setNextTimeUpdate(context, true);

	            }
	            context.startService(updateIntent);
	        }

	    }
}
