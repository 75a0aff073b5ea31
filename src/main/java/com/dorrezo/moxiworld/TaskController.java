/*
 * Runs weather refreshes and the city-list import on one background thread, fed by a blocking
 * queue of string commands. Callers on any thread enqueue work through the ...Async methods and
 * queueCheckDbUpdates, and getInstance creates the single instance and starts its worker once. The
 * worker handles one command at a time, so refreshes and imports never overlap. It reports
 * progress to the registered TaskListener objects from the worker thread and asks both widget
 * providers to redraw after each weather update. mUpdateInProgress is written by the worker and
 * read by the enqueueing methods, which skip new batch refreshes while one is running.
 */
package com.dorrezo.moxiworld;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Process;
import android.util.Log;

import com.dorrezo.moxiworld.widget.WidgetProviderExt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

public class TaskController implements Runnable {
    private static final String TAG = "TaskController";
    private static TaskController sInst = null;

    private Application mApp;
    /**
     * The UI thread adds and removes listeners while the worker walks a snapshot of the set.
     */
    private CopyOnWriteArraySet< TaskListener> mListeners =
            new CopyOnWriteArraySet< TaskListener>();
    /**
     * Created with the instance but started only in getInstance, after mApp is set, so run always
     * sees the application.
     */
    private Thread mThread = new Thread(this);
    /**
     * Volatile so the worker's writes are seen by threads calling isUpdateInProgress or the
     * enqueue methods, without locking.
     */
    private volatile boolean mUpdateInProgress = false;
    /**
     * Last progress fraction reached, from 0 to 1; updateLocation sets it after each stored city.
     */
    private volatile float mUpdateProgress = 0.0f;
    /**
     * take blocks the worker until a command arrives; contains relies on Command.equals to spot
     * duplicates.
     */
    BlockingQueue< Command> mCommands = new LinkedBlockingQueue< Command>();
    
    /**
     * A rowId of -1 marks a command that targets no single row; updateWeatherById treats -1 as
     * nothing to do.
     */
    public static class Command {
        String command;
        long rowId;
        
        public Command( String command) {
            this.command = command;
            this.rowId = -1;
        }
        
        public Command( String command, long rowId) {
            this.command = command;
            this.rowId = rowId;
        }
        
        /**
         * Two commands are equal when both the command string and the rowId match, so two requests
         * for different rows count as distinct.
         */
        @Override
        public boolean equals( Object o) {
            boolean result = false;
            if ( o instanceof Command) {
                Command other = (Command)o;
                result = other.command.equals(command) 
                        && (other.rowId == this.rowId);
            }
            return result;
        }
        
        /**
         * A constant hash stays consistent with equals, because equal commands always get equal
         * hashes; the queue's contains uses only equals.
         */
        @Override
        public int hashCode() {
            return 0;
        }
        
        @Override
        public String toString() {
            return "Command: " + this.command + " : " + this.rowId;
        }
    }

    private TaskController() {
    }
    
    /**
     * Synchronized so that concurrent first calls create one instance and start the thread once;
     * the app passed by any later call is ignored.
     */
    public static synchronized TaskController getInstance( Application app) {
        if ( sInst == null) {
            sInst = new TaskController();
            sInst.mApp = app;
            sInst.mThread.start();
        }
        return sInst;
    }
    
    public void addListener( TaskListener listener) {
        mListeners.add( listener);
    }
    
    public void removeListener( TaskListener listener) {
        mListeners.remove( listener);
    }
    
    @Override
    public void run() {
        // Background priority keeps network and database work from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // The loop ends only when take is interrupted; after that no queued command runs, because
        // getInstance never starts the thread again.
        for (; ; ) {
            Command command;

            try {
                command = mCommands.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.w( TAG, "thread returned");
                break;
            }
            if ( command == null) {
            	continue;
            }
            // These strings must match the ones the enqueue methods build; a command with any
            // other string is dropped without notice.
            if (command.command.equals("updateWeatherExpired")) {
                updateWeatherExpired();
            } else if (command.command.equals("updateWeatherAll")) {
                updateWeatherAll();
            } else if (command.command.equals("updateWeatherById")) {
                updateWeatherById(command.rowId);
            } else if (command.command.equals("checkDbUpdates")) {
                try {
                    processDbUpdates();
                } catch (IOException | AssertionError e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public boolean isUpdateInProgress() {
        return mUpdateInProgress;
    }   
    
    public float getCurrentUpdateRate() {
        return mUpdateProgress;
    }
    
    /**
     * Batch commands are skipped if an identical one is already queued or a refresh is running.
     */
    public void queueCheckDbUpdates() {
        Command cmd = new Command( "checkDbUpdates");
        if ( !mCommands.contains( cmd) &&
                !mUpdateInProgress) {
            mCommands.add(cmd);
        }
    }

    public void updateWeatherAllAsync() {
        Command cmd = new Command( "updateWeatherAll");
        if ( !mCommands.contains( cmd) &&
                !mUpdateInProgress) {
            mCommands.add( cmd);
        }
    }

    public void updateWeatherExpiredAsync() {
        Command cmd = new Command( "updateWeatherExpired");
        if ( !mCommands.contains(cmd) &&
                !mUpdateInProgress) {
            mCommands.add( cmd);
        }
    }
    
    public void updateWeatherByIdAsync( long rowId) {
        Command cmd = new Command( "updateWeatherById", rowId);
        // Unlike the batch commands, this one checks only for a queued duplicate, so a single-city
        // refresh can wait behind a running batch.
        if ( !mCommands.contains(cmd)) {
            mCommands.add( cmd);
        }
    }
    
    /**
     * Reimports cities.dat when the database's city data version differs from the one saved in
     * settings. The first line is "Version: N", where N counts all lines including this header;
     * each later line is "name, state, timezone" with '#' starting a comment.
     */
    private void processDbUpdates() throws IOException {
        Log.i( TAG, "processDbUpdates");
        // Read before the import; when true, every city that addCity accepts is also passed to
        // updateMyCity.
        boolean oldVersionExists = DbAdapter.isExists(
                mApp.getApplicationContext());
        DbAdapter db = DbAdapter.getInstance(mApp);
        String cityDataVersion = DbAdapter.getCityDataVersion(
                mApp.getApplicationContext());

        // The import runs only when the two versions differ; a successful import saves the
        // database's version, so the next check does nothing.
        if ( !cityDataVersion.equals( Settings.getCityVersion(
                mApp.getApplicationContext()))) {
            InputStream is;
            is = mApp.getAssets().open("cities.dat");
            BufferedReader br = new BufferedReader( 
                    new InputStreamReader( is), 128);
            String dataVersion = br.readLine();
            // For example, "Version: 120" gives 120, and listeners are told 119, the number of
            // lines after the header.
            int lineCount = Integer.parseInt( dataVersion.substring( 
                    "Version: ".length()));
            for ( TaskListener l: mListeners) {
                l.updateCityStarted( lineCount-1);
            }
            // Starts at 1 for the header and rises for every later line, blank and comment lines
            // included, so at end of file it equals the total line count.
            int lineNumber = 1;
            String csData;
            db.deleteAllCities();
            db.getWritableDatabase().beginTransaction();
            try {
                while ((csData = br.readLine()) != null) {
                    ++lineNumber;
                    // Everything from the first '#' onward is dropped, for example "A, B, C #
                    // note" becomes "A, B, C ".
                    int commentIdx = csData.indexOf('#');

                    if ( commentIdx != -1) {
                        csData = csData.substring(0, commentIdx);
                    }
                    // A blank or comment-only line holds no city. Every other line needs two
                    // commas; otherwise substring throws, the inserts roll back, and the version is
                    // not saved.
                    if ( csData.trim().length() == 0) {
                        continue;
                    }
                    // For example, "Springfield, IL, America/Chicago" gives name "Springfield",
                    // state "IL" and timezone "America/Chicago"; a third comma would stay inside
                    // the timezone.
                    int comma0 = csData.indexOf(',');
                    String name = csData.substring(0, comma0).trim();
                    int comma1 = csData.indexOf(',', comma0 + 1);
                    String state = csData.substring(comma0 + 1, comma1).trim();
                    String timezone = csData.substring(comma1 + 1).trim();
    
                    // A result of -1 means the city was not added; updateMyCity runs only for
                    // added rows, and only when a database existed before this run.
                    if (-1 != db.addCity(name, state, timezone) &&
                            oldVersionExists) {
                        db.updateMyCity( name, state, timezone);
                    }
                    if ( lineNumber % 20 == 0) {
                        for ( TaskListener item: mListeners) {
                            item.updateCityProgressTick( lineNumber);
                        }
                    }
                }
                db.getWritableDatabase().setTransactionSuccessful();
            } finally {
                // endTransaction keeps the inserts only if setTransactionSuccessful ran; the
                // reader and stream are closed on both paths.
                db.getWritableDatabase().endTransaction();
                br.close();
                is.close();
            }
            // On a mismatch the assertion error reaches run before the version is saved or
            // completion is sent, so listeners see a start with no completion.
            Assert.assertTrue( String.valueOf(lineNumber) + " != " + lineCount,
                    (lineNumber == lineCount));
            Settings.setCityVersion( mApp.getApplicationContext(),
                    cityDataVersion);
            for ( TaskListener item: mListeners) {
                item.updateCityCompleted();
            }
        }
    }
    
    /**
     * Returns true only when the lookup yields values and updateWeather changes at least one row;
     * only then are listeners told and mUpdateProgress moved to rate. Lookup exceptions propagate
     * to the caller, which catches them for each city.
     */
    private boolean updateLocation( DbAdapter db, WeatherAdapter weatherAdapter,
            long rowId, String location, float rate) throws Exception {
        ContentValues values = weatherAdapter.queryWeatherFromLocationName( location);

        if ( values != null) {
            if ( db.updateWeather( values, rowId) > 0) {
                for ( TaskListener item: mListeners) {
                    item.myCityUpdated( rowId, location);
                    item.updateServiceProgressTick( rate);
                }
                mUpdateProgress = rate;
                return true;
            }
        }
        return false;
    }
    
    private boolean updateWeatherById( long rowId) {
        DbAdapter db = DbAdapter.getInstance(mApp);
        WeatherAdapter weatherAdapter = new WeatherAdapter();
        int nUpdated = 0;
        
        // With the -1 rowId, no listener is notified and false is returned.
        if ( rowId != -1) {
            for ( TaskListener item: mListeners) {
                item.updateServiceStarted();
            }
            mUpdateInProgress = true;
            try {
                if ( updateLocation( db, weatherAdapter, rowId, 
                        db.getLocationName( rowId), 1.0f)) {
                    ++nUpdated;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            for ( TaskListener item: mListeners) {
                item.updateServiceCompleted(nUpdated);
            }
            // The widgets are redrawn even when nUpdated is 0.
            WidgetProvider.WidgetUpdate(mApp.getApplicationContext());
            WidgetProviderExt.WidgetUpdate(mApp.getApplicationContext());
            // Cleared only after the widget redraw, so batch requests are turned away until then.
            mUpdateInProgress = false;
            return true;
        }
        return false;
    }
    
    /**
     * The cursor must have "_id" and "city" columns and is owned and closed by the caller. An
     * empty cursor sends no notifications and returns false.
     */
    private boolean updateWeatherByCursor( Cursor cursor) {
        DbAdapter db = DbAdapter.getInstance(mApp);
        WeatherAdapter weatherAdapter = new WeatherAdapter();
        int nUpdated = 0;
        
        if ( cursor != null) {
            if ( cursor.moveToFirst()) {
                for ( TaskListener item: mListeners) {
                    item.updateServiceStarted();
                }
                mUpdateInProgress = true;
                do {
                    try {
                        if ( updateLocation( db, weatherAdapter, 
                                cursor.getLong( 
                                        cursor.getColumnIndex("_id")),
                                cursor.getString( 
                                        cursor.getColumnIndex("city")),
                                (float)(cursor.getPosition() + 1)
    	                            / (float)cursor.getCount())) {
                            ++nUpdated;
                        }
                    } catch (Exception e) {
                        // Caught for each city, so one failed lookup does not stop the rest; that
                        // city is just not counted.
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                for ( TaskListener item: mListeners) {
                    item.updateServiceCompleted(nUpdated);
                }
                WidgetProvider.WidgetUpdate(mApp.getApplicationContext());
                WidgetProviderExt.WidgetUpdate(mApp.getApplicationContext());
                mUpdateInProgress = false;
                return true;
            }
        }
        return false;
    }

    private void updateWeatherExpired() {
        DbAdapter db = DbAdapter.getInstance(mApp);
        Cursor cursor = db.fetchUpdateRequiredMyCities();

        if ( cursor != null) {
            updateWeatherByCursor( cursor);
            // This method owns the cursor, so it closes it after updateWeatherByCursor returns.
            cursor.close();
        }
    }
    
    private void updateWeatherAll() {
        DbAdapter db = DbAdapter.getInstance(mApp);
        // Refreshes in ascending added-date order, oldest city first.
        Cursor cursor = db.fetchAllMyCities(
                    Settings.SORT_BY_ADDED_DATE, false); // ascending order
        
        if ( cursor != null) {
            updateWeatherByCursor( cursor);
            cursor.close();
        }
    }
}
