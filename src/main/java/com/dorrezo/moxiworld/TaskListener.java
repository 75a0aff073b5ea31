/*
 * Declares the progress callbacks TaskController sends for city imports and weather refreshes;
 * each body is empty so subclasses override only the events they need, and calls arrive on the
 * controller's worker thread.
 */
package com.dorrezo.moxiworld;

public class TaskListener {
    private static String TAG = "TaskListener";

    public void updateCityStarted( int max) {
    }
    
    public void updateCityProgressTick( int progress) {
    }
    
    public void updateCityCompleted() {
    }
    
    public void updateServiceStarted() {
    }
    
    public void updateServiceProgressTick( float rate) {
    }
    
    public void updateServiceCompleted( int nUpdated) {
    }
    
    public void myCityUpdated( long rowId, String city) {
    }
}
