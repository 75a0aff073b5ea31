/*
 * Gate activity shown at launch. When the city database exists and its version matches the one in
 * Settings, it goes straight to MainView. Otherwise it shows the main layout, registers a
 * TaskListener with the shared TaskController and queues a database update check. The listener
 * drives a progress dialog through UiHandler and moves to MainView when the update completes, and
 * onDestroy unregisters it.
 */
package com.dorrezo.moxiworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CheckUpdateActivity extends Activity {

	private static final String TAG = "CheckUpdateActivity";
	private UiHandler mHandler = null;
	private TaskListener mTaskListener = null;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DbAdapter.isExists(this)  && Settings.getCityVersion(this).equals( DbAdapter.getCityDataVersion(this))){
			//If the city database exists and is up to date, the app flows to main activity.
			moveToMain();
		}else{
			setTitle(R.string.app_name);
			setContentView(R.layout.main);

			mHandler = new UiHandler(this);
			mTaskListener = new TaskListener(){
				/* (non-Javadoc)
				 * @see com.dorrezo.moxiworld.TaskListener#updateCityCompleted()
				 */
				@Override
				public void updateCityCompleted() {
					super.updateCityCompleted();
					mHandler.hideProgressDlg(); 
					// moveToMain is posted through mHandler rather than called directly from the
					// listener callback.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							moveToMain();
						}
						
					});
					mHandler.showToast(getString(R.string.update_database_completed));
				}

				/* (non-Javadoc)
				 * @see com.dorrezo.moxiworld.TaskListener#updateCityProgressTick(int)
				 */
				@Override
				public void updateCityProgressTick(int progressValue) {
					super.updateCityProgressTick(progressValue);
					mHandler.updateProgressDlg(progressValue, null); 
				}

				/* (non-Javadoc)
				 * @see com.dorrezo.moxiworld.TaskListener#updateCityStarted(int)
				 */
				@Override
				public void updateCityStarted(int totalCount) {
					super.updateCityStarted(totalCount);
					mHandler.showProgressDlg(getString(R.string.update_database_dialog_title),
							getString(R.string.update_database_dialog_body), totalCount); 
				}};
			TaskController tc = TaskController.getInstance(getApplication());
			tc.addListener(mTaskListener);
			tc.queueCheckDbUpdates();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mTaskListener is null when onCreate went straight to MainView, since no listener was
		// ever registered.
		if (mTaskListener != null) {
			TaskController tc = TaskController.getInstance(getApplication());
			tc.removeListener(mTaskListener);
		}
	}

	private void moveToMain() {
		Intent i = new Intent(CheckUpdateActivity.this, MainView.class);
		startActivity(i);
		// finish removes this activity, so pressing back in MainView does not return to the update
		// screen.
		finish();
	}
}
