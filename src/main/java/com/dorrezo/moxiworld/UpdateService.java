/*
 * Schedules and runs background weather refreshes. `schedule` and `unschedule` keep a shared bit
 * mask, `updateFlag`, that records which callers want updates, and they register or cancel the
 * matching alarm. When that alarm fires, it starts this service with the expired-update action.
 * `onStart` checks connectivity and hands the work for the received action to `TaskController`,
 * which runs it asynchronously. The service then stops itself at once.
 */
package com.dorrezo.moxiworld;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorrezo.moxiworld.widget.WidgetProviderExt;

import java.util.Calendar;

public class UpdateService extends Service {
    private static final String TAG = "UpdateService";

    /**
     * Refreshes every stored entry.
     */
    public static final String ACTION_UPDATE_ALL =
        "com.dorrezo.moxiworld.UpdateService.ACTION_UPDATE_ALL";

    /**
     * Used by the repeating alarm. When there is no connection, it is the only action that does
     * not broadcast a failure.
     */
    public static final String ACTION_UPDATE_EXPIRED =
        "com.dorrezo.moxiworld.UpdateService.ACTION_UPDATE_EXPIRED";
    
    /**
     * Refreshes one entry, whose row id is read from the `_id` extra.
     */
    public static final String ACTION_UPDATE_RID = 
    	"com.dorrezo.moxiworld.UpdateService.ACTION_UPDATE_RID";

    public static final String ACTION_UPDATE_SERVICE_STARTED =
        "com.dorrezo.moxiworld.UPDATE_SERVICE_STARTED";

    public static final String ACTION_UPDATE_SERVICE_FINISHED =
        "com.dorrezo.moxiworld.UPDATE_SERVICE_FINISHED";

    public static final String ACTION_UPDATE_SERVICE_ITEM_UPDATED =
        "com.dorrezo.moxiworld.UPDATE_SERVICE_ITEM_UPDATED";

    public static final String ACTION_UPDATE_SERVICE_CONNECTION_FAILED =
        "com.dorrezo.moxiworld.UPDATE_SERVICE_CONNECTION_FAILED";

    public static final String EXTRA_KEY_N_UPDATED = "n_updated";
    public static final String EXTRA_KEY_PROGRESS = "progress";
    
    public static final String EXTRA_KEY_CHECK_UPDATE_INTERVAL_MINUTES = "check_interval";

    /**
     * Bit values combined in `updateFlag`. `FLAG_MANUAL` is zero, so OR-ing it in changes nothing,
     * and `unschedule` treats it as a request to cancel unconditionally.
     */
    public static int FLAG_MANUAL = 0;
    public static int FLAG_APP = 1;
    public static int FLAG_WIDGET = 2;

    /**
     * Holds the `FLAG_APP` and `FLAG_WIDGET` bits of the callers that still want scheduled
     * updates. It is static, so it lives only as long as the process.
     */
    public static int updateFlag = 0;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (!Utils.isNetworkAvailable(this)) {
            // Alarm-driven refreshes fail silently. Manual and by-id requests tell listeners that
            // the connection failed.
            if (!intent.getAction().equals(ACTION_UPDATE_EXPIRED)) {
                sendBroadcast(new Intent().setAction(
                                  ACTION_UPDATE_SERVICE_CONNECTION_FAILED));
            }
            
        } else {
            if (intent.getAction().equals(ACTION_UPDATE_ALL)) {
                TaskController.getInstance(getApplication()).updateWeatherAllAsync();

            } else if (intent.getAction().equals(ACTION_UPDATE_EXPIRED)) {
                TaskController.getInstance(getApplication()).updateWeatherExpiredAsync();
            } else if (intent.getAction().equals(ACTION_UPDATE_RID)) {
            	// If the extra is absent, -1 is passed through to `TaskController` unchanged.
            	long _id = intent.getLongExtra("_id", -1);
            	TaskController.getInstance(getApplication()).updateWeatherByIdAsync(_id);
            }
        }

        // The refresh runs asynchronously, so the service can stop immediately. `stopSelfResult`
        // stops it only if `startId` is the most recent start request.
        stopSelfResult(startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels scheduled update service alarms and the requested flag.
     */
    public static void unschedule(Context context, int flag) {
        // Worked cases: with a widget placed, `FLAG_APP` clears the app bit but the alarm stays
        // for the widget, and `FLAG_WIDGET` keeps everything. With no widget, the caller's bit is
        // cleared, and the alarm is cancelled only once the mask reaches zero.
        if (flag != FLAG_MANUAL) {
            boolean hasInstances =
                WidgetProvider.getInstance().hasInstances(context) ||
                WidgetProviderExt.getInstance().hasInstances(context);

            if (hasInstances) {
                if (flag == FLAG_APP) {
                    updateFlag &= ~flag;
                }
                return;

            } else {
                updateFlag &= ~flag;
                if (updateFlag != 0) {
                    return;
                }
            }
        }

        // Cancel existing alarms
        Intent i = new Intent(context, UpdateService.class);
        // Action, component and request code 0 must match the intent built in `schedule`;
        // otherwise `AlarmManager.cancel` would not find the alarm.
        i.setAction(ACTION_UPDATE_EXPIRED);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent sender =
            PendingIntent.getService(context, 0, i, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(
                              Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Schedules update service alarms.
     *
     * @param checkIntervalMinutes number of minutes between update checks
     * @param forceImmediately true to fire immediately, then repeat
     */
    public static void schedule(Context context,
                                int checkIntervalMinutes,
                                boolean forceImmediately, int flag) {
        boolean hasInstances =
            WidgetProvider.getInstance().hasInstances(context) ||
            WidgetProviderExt.getInstance().hasInstances(context);

        // The widget bit is added whenever any widget instance exists, whichever caller is
        // scheduling.
        if (hasInstances) {
        	Log.v(TAG, "Has Widget, update flag");
            updateFlag |= FLAG_WIDGET;
        }

        updateFlag |= flag;

        Intent i = new Intent(context, UpdateService.class);
        i.setAction(ACTION_UPDATE_EXPIRED);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent sender =
            PendingIntent.getService(context, 0, i, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(
                              Context.ALARM_SERVICE);

        // Cancel existing alarms
        am.cancel(sender);

        if (checkIntervalMinutes <= 0) return;

        long triggerTime = System.currentTimeMillis();
        // The long literals keep the multiplication in 64 bits. Example: 30 minutes gives 30 × 60
        // × 1000 = 1,800,000 ms.
        long millis = checkIntervalMinutes * 60l * 1000l;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(triggerTime);

        // 6:23 -> 6:25
        if (cal.get(Calendar.MINUTE) % 5 != 0) {
            // The start is aligned to the next five-minute mark. Example: at 6:23:40, minute % 5
            // is 3, so 2 minutes are added (6:25:40) and then 40 seconds are removed, giving
            // 6:25:00. On an exact multiple of five, the start stays at the current time.
            cal.add(Calendar.MINUTE, 5 - cal.get(Calendar.MINUTE) % 5);
            cal.add(Calendar.SECOND, -cal.get(Calendar.SECOND));

            triggerTime = cal.getTimeInMillis();

            // An immediate one-shot is needed only when rounding moved the start. Otherwise the
            // repeating alarm already starts now. This one uses RTC, so it does not wake the
            // device, and request code 1, so the repeating alarm below does not replace it.
            if (forceImmediately) {
                am.set(AlarmManager.RTC, System.currentTimeMillis(),
                        PendingIntent.getService(context, 1, i, 0));
            }
        }

        // Now set normal repeating alarms
        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, millis, sender);
    }
}
