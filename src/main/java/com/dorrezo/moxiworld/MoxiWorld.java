/*
 * Entry screen that decides whether the city database must be updated before MainView opens. When
 * the database exists and the version stored in Settings equals the database's city data version,
 * it forwards at once. Otherwise it shows the main layout and queues a database check on the
 * shared TaskController. A TaskListener registered there drives a progress dialog through
 * UiHandler; on completion it forwards to MainView and shows a toast. The listener is removed in
 * onDestroy.
 */
package com.dorrezo.moxiworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MoxiWorld extends Activity {
    public static final String TAG = "MoxiWorld";
    public static final boolean DEBUG = false;

    private static final boolean LOCAL_LOGV = false;
    public static final boolean LOGV = false;
    public static final boolean LOGVV = false;

    public static final String HOMEPAGE_URL = "http://m.weather-app.example";
    
    private UiHandler mHandler = null;
    private TaskListener mTaskListener = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing database or a version mismatch falls through to the update path below.
        if (DbAdapter.isExists(this)) {
            String before = Settings.getCityVersion(this);
            String after = DbAdapter.getCityDataVersion(this);
            if (before.equals(after)) {
                moveToMain();
                return;
            }
        }
        
        this.setTitle(R.string.app_name);
        this.setContentView(R.layout.main);

        mHandler = new UiHandler(this);
        
        mTaskListener = new TaskListener() {
            @Override
            public void updateCityCompleted() {
                super.updateCityCompleted();
                mHandler.hideProgressDlg();
                
                // The progress dialog is hidden before the switch to MainView is queued on
                // mHandler.
                mHandler.post(new Runnable() { @Override public void run() { moveToMain(); } });
                mHandler.showToast(getString(R.string.update_database_completed));
            }
        
            @Override
            public void updateCityProgressTick(int progressValue) {
                super.updateCityProgressTick(progressValue);
                mHandler.updateProgressDlg(progressValue, null);
            }
            
            @Override
            public void updateCityStarted(int totalEntryCount) {
                super.updateCityStarted(totalEntryCount);
                mHandler.showProgressDlg(getString(R.string.update_database_dialog_title),
                        getString(R.string.update_database_dialog_body), totalEntryCount);
            }
        };

        TaskController tc = TaskController.getInstance(getApplication());
        tc.addListener(mTaskListener);
        tc.queueCheckDbUpdates();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTaskListener != null) {
            TaskController tc = TaskController.getInstance(getApplication());
            // mTaskListener stays null when onCreate forwarded early, so only an instance that
            // registered a listener removes one.
            tc.removeListener(mTaskListener);
        }
    }
    
    private void moveToMain() {
        Intent i = new Intent(this, MainView.class);
        // finish() then removes this screen, so Back from MainView does not return to it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
