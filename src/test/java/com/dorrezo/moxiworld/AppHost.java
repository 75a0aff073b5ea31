/*
 * Drives the app under Robolectric the way the system would. A stack of ActivityControllers acts
 * as the back stack, and a map holds one ServiceController per service class. Each public action
 * does its work and then calls settle. settle alternates between draining the main looper while
 * app threads are busy and acting on one started service, finished activity or started activity,
 * until a pass finds nothing new. Every constructor first resets the app's static singletons and,
 * unless the JVM was given a proxy, routes HTTP to the shared local WeatherServer.
 */
package com.dorrezo.moxiworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorrezo.moxiworld.widget.WidgetProviderExt;
import com.dorrezo.moxiworld.widget.WidgetUpdateIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import weather.WeatherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Android's part under Robolectric: starts the activities and services the app asks for,
 * lets the main looper and the app's own threads run until the app is idle, and, when asked,
 * prints each screen's title and visible texts and saves a PNG of it.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent outside itself (a map, a web page), in order. */
    public final List<Intent> leftApp = new ArrayList<Intent>();
    /**
     * The head of the deque is the foreground activity; push and peek both work on the head.
     */
    private final Deque<ActivityController<? extends Activity>> mStack =
            new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * Keyed by class name, so a second start of the same service reaches the running instance.
     */
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private final File mScreenDir;
    /**
     * Start ids passed to onStartCommand, counted across all services: 1, 2, 3 and so on.
     */
    private int mStartId;
    /**
     * mDialogsSeen and mToastsSeen count how many shown dialogs and toasts were already handled,
     * so each is reported once.
     */
    private int mDialogsSeen;
    private int mToastsSeen;
    /**
     * Screen counter used in the printed headings and in the file names.
     */
    private int mScreens;
    /**
     * The activity printed last, so a screen is shown once until another one replaces it on top.
     */
    private Activity mLastShown;

    /** The service stand-in that tests share, when no proxy was given to the JVM. */
    private static WeatherServer sServer;

    /** With a folder, each screen reached is printed and saved there as a PNG. */
    public AppHost(File screenDir) {
        mScreenDir = screenDir;
        // Runs before anything touches the app, so each test starts with fresh singletons.
        resetStatics();
        // If the JVM was given a proxy and no shared server exists yet, traffic is left to that
        // proxy. Once an earlier host has built the shared server, the property is already set, so
        // the second check keeps later hosts pointing at the server.
        if (System.getProperty("http.proxyHost") == null || sServer != null) {
            useServer(sharedServer());
        }
    }

    public AppHost() {
        this(null);
    }

    /**
     * Built once per JVM and reused by every host. It is synchronized so two callers cannot build
     * two servers.
     */
    static synchronized WeatherServer sharedServer() {
        if (sServer == null) {
            try {
                // 0 is passed as the port; useServer later reads the real port back through
                // port().
                sServer = new WeatherServer(0, new File("stubs/weather/places.txt"));
            } catch (java.io.IOException e) {
                // A missing or unreadable places file makes every host fail to build.
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Points the app's fixed service URLs at the given stand-in through the JVM's proxy setting. */
    public static void useServer(WeatherServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // From here on, requests that follow the JVM's proxy properties go to this server,
        // whatever host their URL names.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Marks the city database as imported, so a start goes straight to the main screen. */
    public void skipImport() {
        // Opens the database first, so the version read below comes from it.
        DbAdapter.getInstance(app);
        Settings.setCityVersion(app, DbAdapter.getCityDataVersion(app));
    }

    /** Adds one of my cities the way CityPicker does, then stores the given weather columns. */
    public long addMyCity(String city, String timezone, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("city", city);
        values.put("timezone", timezone);
        long rowId = DbAdapter.getInstance(app).addToMyCity(values);
        ContentValues weather = new ContentValues();
        // Stamps the weather as just updated.
        weather.put("updated", System.currentTimeMillis());
        // Arguments come in name, value pairs: "curr", 21 stores curr as "21". An odd count throws
        // at the last name.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            weather.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        DbAdapter.getInstance(app).updateWeather(weather, rowId);
        return rowId;
    }

    /** Starts the launcher activity that the manifest names, then follows the app. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        // The activity underneath is paused and stopped, as it would be when covered.
        ActivityController<? extends Activity> top = mStack.peek();
        if (top != null) {
            top.pause().stop();
        }
        try {
            // The intent must name its component; an implicit intent cannot be started here.
            Class<? extends Activity> cls = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            mStack.push(controller);
            // setup() takes the new activity through create, start, resume and visible.
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Returns whatever is on top after settling, which may not be the activity started. For
        // example, launching with no city returns the CityPicker that opened on top.
        settle();
        return (T) mStack.peek().get();
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Runs the app until nothing is left to do, following what it starts. */
    public void settle() {
        // Stops only after an idle pass in which followStarted found nothing to act on.
        for (boolean changed = true; changed; ) {
            runUntilIdle();
            changed = followStarted();
        }
    }

    /**
     * Acts on at most one thing per call and returns true if it did, so the looper runs again
     * before the next step. Order: a pending service start, then self-stopped services, then a
     * started activity, then a finished top activity.
     */
    private boolean followStarted() {
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            startService(service);
            return true;
        }
        // Iterates over a copy because matching controllers are removed from the map inside the
        // loop.
        for (ServiceController<? extends Service> c : new ArrayList<ServiceController<? extends Service>>(mServices.values())) {
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                mServices.values().remove(c);
            }
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            // An intent with no component leaves the app, so it is only recorded.
            if (next.getComponent() == null) {
                leftApp.add(next);
                return true;
            }
            // An activity that finished while starting the next one is removed first, so the new
            // one lands above that activity's caller.
            popIfFinishing();
            start(next);
            return true;
        }
        ActivityController<? extends Activity> finished = popIfFinishing();
        if (finished != null) {
            ActivityController<? extends Activity> caller = mStack.peek();
            if (caller != null) {
                try {
                    // Passes the finished activity's result code and data to the one below it.
                    shadowOf(caller.get()).receiveResult(finished.getIntent(),
                            shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // the caller used startActivity: no result to deliver
                }
                // The caller returns to the foreground once the activity above it is gone.
                caller.start().resume().visible();
            }
            return true;
        }
        return false;
    }

    /** Destroys the top activity if it has finished, and returns it; null otherwise. */
    private ActivityController<? extends Activity> popIfFinishing() {
        ActivityController<? extends Activity> top = mStack.peek();
        if (top == null || !top.get().isFinishing()) {
            return null;
        }
        mStack.pop();
        // Driven through pause, stop and destroy, in that order, after leaving the stack.
        top.pause().stop().destroy();
        return top;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = mServices.get(name);
        if (c == null) {
            try {
                // create() runs only for the first start of a class; later starts reuse the
                // instance.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(name, c);
        }
        // Every start, first or not, gets a new, higher start id.
        c.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void runUntilIdle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        // Needs three idle checks in a row, about 30 ms of sleep, with nothing on the main looper
        // and no busy app thread. The 20000-pass bound caps the wait at about 200 s of sleeping if
        // threads never go quiet.
        for (int i = 0; i < 20000 && quiet < 3; i++) {
            // Duration.ZERO is taken to mean no task is scheduled. Tasks run one at a time, so new
            // dialogs and toasts are caught after each.
            if (!main.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                main.runOneTask();
                showNewDialogsAndToasts();
                quiet = 0;
            } else if (appThreadsBusy()) {
                pause();
                quiet = 0;
            } else {
                pause();
                quiet++;
            }
        }
        ActivityController<? extends Activity> top = mStack.peek();
        // A screen is printed only when a different activity reaches the top and is not already
        // finishing.
        if (top != null && top.get() != mLastShown && !top.get().isFinishing()) {
            mLastShown = top.get();
            show(top.get().getClass().getSimpleName(), top.get().getWindow(), top.get().getTitle());
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True while a thread the app started is running rather than waiting for work. */
    private static boolean appThreadsBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only live non-daemon threads count. The caller itself, the JVM's shutdown thread and
            // the local server's dispatcher are excluded, and waiting or sleeping threads count as
            // idle.
            if (t != Thread.currentThread() && !t.isDaemon()
                    && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)
                    && !t.getName().equals("DestroyJavaVM")
                    && !t.getName().equals("HTTP-Dispatcher")) { // the stand-in server's
                return true;
            }
        }
        return false;
    }

    private void showNewDialogsAndToasts() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // mDialogsSeen indexes the growing list of shown dialogs, so only dialogs shown since the
        // last call are printed.
        for (; mDialogsSeen < dialogs.size(); mDialogsSeen++) {
            Dialog d = dialogs.get(mDialogsSeen);
            show("dialog", d.getWindow(), null);
        }
        // The counter advances even without a folder, so older toasts are never printed later.
        for (; mToastsSeen < ShadowToast.shownToastCount(); mToastsSeen++) {
            if (mScreenDir != null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** The texts that can be seen in a window, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, as on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. The walk is depth-first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private void show(String name, Window window, CharSequence title) {
        // Without a folder nothing is printed or saved.
        if (mScreenDir == null || window == null) {
            return;
        }
        View root = window.getDecorView();
        System.out.println("== screen " + (++mScreens) + ": " + name + (title != null ? " – " + title : ""));
        for (String text : visibleTexts(root)) {
            // Line breaks become spaces, so each text stays on one output line.
            System.out.println("   " + text.replace('\n', ' '));
        }
        // A window that has not been laid out yet gets a 320 px width and at most 470 px of
        // height.
        int w = root.getWidth() > 0 ? root.getWidth() : 320;
        int h = root.getHeight() > 0 ? root.getHeight() : 470;
        // Measured and laid out here so draw has sizes. The height is at least 1 because
        // Bitmap.createBitmap rejects a zero size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, w, root.getMeasuredHeight());
            h = Math.max(1, root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        mScreenDir.mkdirs();
        // For example, the third screen, from MainView, goes to 03-MainView.png; dialogs are named
        // "dialog".
        File file = new File(mScreenDir, String.format("%02d-%s.png", mScreens, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   saved " + file);
    }

    public static GridView grid(MainView main) {
        // Relies on the switcher's layout: child 0 holds the grid and child 1 the gallery, each as
        // the first child of a FrameLayout.
        return (GridView) ((FrameLayout) ((ViewSwitcher) main.findViewById(R.id.switcher)).getChildAt(0)).getChildAt(0);
    }

    public static Gallery gallery(MainView main) {
        return (Gallery) ((FrameLayout) ((ViewSwitcher) main.findViewById(R.id.switcher)).getChildAt(1)).getChildAt(0);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a grid row and picks the context menu's entry at the given index. */
    public void contextMenu(MainView main, int row, int entry) {
        // row is an index among the grid's laid-out children, not an adapter position. The latest
        // dialog is taken to be the menu.
        GridView grid = grid(main);
        grid.showContextMenuForChild(grid.getChildAt(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(entry);
        settle();
    }

    /** Places a widget as a home screen does: binds an id, then sends ENABLED (first one) and UPDATE. */
    public int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName component = new ComponentName(app, provider);
        // Checked before createWidget adds the new id, so ENABLED goes out only with the first
        // widget of this provider.
        boolean first = manager.getAppWidgetIds(component).length == 0;
        int id = shadowOf(manager).createWidget(provider, layout);
        if (first) {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        }
        // UPDATE names only the new id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        settle();
        return id;
    }

    public View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /** The scheduled alarm whose intent, written as a URI, holds the given text; null if none. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String intentText) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches a substring of the intent's URI form and returns the first match in schedule
            // order.
            if (shadowOf(alarm.operation).getSavedIntent().toUri(0).contains(intentText)) {
                return alarm;
            }
        }
        return null;
    }

    public void fireAlarm(String intentText) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(intentText);
        // Fires the matched alarm, then runs the app until it is idle.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        settle();
    }

    /** Robolectric keeps static state between tests; the app's singletons start afresh here. */
    private static void resetStatics() {
        try {
            // A leftover TaskController's thread is interrupted before the instance is dropped, so
            // its thread is asked to stop before the next test.
            Object controller = field(TaskController.class, "sInst").get(null);
            if (controller != null) {
                ((Thread) field(TaskController.class, "mThread").get(controller)).interrupt();
            }
            field(TaskController.class, "sInst").set(null, null);
            field(DbAdapter.class, "sInst").set(null, null);
            field(WidgetProvider.class, "sInstance").set(null, null);
            field(WidgetProviderExt.class, "sInstance").set(null, null);
            UpdateService.updateFlag = 0;
            Class<?> w = WidgetUpdateIntentService.class;
            ((LinkedList<?>) field(w, "sAppWidgetIds").get(null)).clear();
            ((LinkedList<?>) field(w, "sAppWidgetExtIds").get(null)).clear();
            field(w, "nextCityShow").set(null, false);
            field(w, "Position").set(null, 0);
            field(w, "defCityPos").set(null, 0);
            field(w, "subCityPos").set(null, 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // setAccessible lets the host read and write private fields. A renamed field throws
        // NoSuchFieldException.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
