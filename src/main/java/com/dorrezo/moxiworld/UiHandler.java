/*
 * Moves UI work onto the thread whose Looper this Handler is bound to. The public methods only
 * pack a request into a Message, and handleMessage carries it out later on that thread, so
 * background code such as task listeners can call them. The handler owns at most one
 * ProgressDialog, created on the first show and then reused, and keeps an optional view for the
 * no-argument refreshView. setProgress and isValid cast the context to Activity, so for those
 * calls it must be one.
 */
package com.dorrezo.moxiworld;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

public class UiHandler extends Handler {
    private static final String TAG = "UiHandler";

    /**
     * Message codes; each public sender is matched by one case in handleMessage.
     */
    private static final int REFRESH_VIEW = 102;
    private static final int SHOW_MESSAGE = 105;
    private static final int SHOW_PROGRESS_DLG = 200;
    private static final int HIDE_PROGRESS_DLG = 202;
    private static final int UPDATE_PROGRESS_DLG = 203;
    private static final int SET_PROGRESS = 300;
    
    private Context mCtx;
    /**
     * Stays null until the first SHOW_PROGRESS_DLG, so hide and update requests sent before any
     * show do nothing.
     */
    private ProgressDialog mPdlg;
    private View mView;
    
    public UiHandler( Context ctx, ViewSwitcher view) {
        mCtx = ctx;
        mPdlg = null;
        mView = view;
    }
    
    public UiHandler( Context ctx, AdapterView<?> view) {
        mCtx = ctx;
        mPdlg = null;
        mView = view;
    }
    
    public UiHandler( Context ctx) {
        mCtx = ctx;
        mPdlg = null;
        mView = null;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch ( msg.what ) {
            case SHOW_MESSAGE:
                Toast.makeText( mCtx, (String)msg.obj, Toast.LENGTH_SHORT).show();
                break;
            case REFRESH_VIEW:
                // refreshView checks that the adapter is a BaseAdapter before posting, so this
                // cast holds for messages sent through it.
                AdapterView<?> view = (AdapterView<?>)msg.obj;
                BaseAdapter adapter = (BaseAdapter)view.getAdapter();
                adapter.notifyDataSetChanged();
                view.invalidate();
                break;
            case SHOW_PROGRESS_DLG:
                ProgressDialogCreateInfo pi = (ProgressDialogCreateInfo)msg.obj;
                
                if ( pi != null) {
                    // A reused dialog gets its cancelable, indeterminate, max and style values
                    // overwritten on each show, but a null title or message keeps the previous
                    // text.
                    if ( mPdlg == null) {
                        mPdlg = new ProgressDialog( mCtx);
                    }
                    mPdlg.setCancelable( pi.cancelable);
                    mPdlg.setIndeterminate( pi.indeterminate);
                    mPdlg.setMax( pi.max);
                    mPdlg.setProgressStyle( pi.style);
                    if ( pi.title != null) {
                        mPdlg.setTitle( pi.title);
                    }
                    if ( pi.message != null) {
                        mPdlg.setMessage( pi.message);
                    }
                    mPdlg.show();
                }
                break;
            case HIDE_PROGRESS_DLG:
                if ( (mPdlg != null) && mPdlg.isShowing()) {
                    mPdlg.dismiss();
                }
                break;
            case UPDATE_PROGRESS_DLG:
                // Updates are dropped while the dialog is not showing; the message text is
                // replaced only when obj is a String.
                if ( (mPdlg != null) && mPdlg.isShowing()) {
                    mPdlg.setProgress( msg.arg1); 
                    if ( (msg.obj != null) &&
                            (msg.obj instanceof String)) {
                        mPdlg.setMessage( (String)msg.obj);
                    }
                }
                break;
            case SET_PROGRESS:
                ((Activity)mCtx).setProgress( msg.arg1);
                break;
        }
    }
    
    /**
     * True while the Activity is not finishing, so callers can check it before posting UI work.
     */
    public boolean isValid() {
        return !((Activity)mCtx).isFinishing();
    }
    
    /**
     * Dispatches on the view given to the constructor; with the context-only constructor it stays
     * null and only a warning is logged.
     */
    public void refreshView() {
    	if ( mView instanceof ViewSwitcher) {
    		refreshView( (ViewSwitcher)mView);
    	} else if ( mView instanceof AdapterView) {
    		refreshView( (AdapterView<?>)mView);
    	} else {
    	    Log.w( TAG, "refreshView - unknown view");
    	}
    }
    
    public void refreshView( AdapterView<?> av) {
        if ( av != null) {
            Adapter adapter = av.getAdapter();
    
            if ( adapter instanceof BaseAdapter) {
                Message msg = obtainMessage( REFRESH_VIEW, av);
                sendMessage(msg);
            } else {
                Log.w( TAG, "failed to refreshView");
            }
        } else {
        	Log.w( TAG, "failed to refreshView");
        }
    }
    
    /**
     * Each child must be a FrameLayout whose first child is an AdapterView, or the casts throw; a
     * FrameLayout with no children yields null and is skipped.
     */
    public void refreshView( ViewSwitcher vs) {
        if ( vs != null) {
            for ( int i = 0; i < vs.getChildCount(); i++ ){
                FrameLayout fl = (FrameLayout) vs.getChildAt( i);
                AdapterView<?> av = (AdapterView<?>) fl.getChildAt( 0);
    
                if ( av != null) {
                    refreshView( av);
                }
            }
        } else {
        	Log.w( TAG, "failed to refreshView");
        }
    }
    
    public void setProgress( float rate) {
        // Activity.setProgress uses a 0 to 10000 scale: 0.25 becomes 2500 and 1.0 becomes 10000,
        // with any fraction cut off by the int cast.
        sendMessage( obtainMessage(SET_PROGRESS, (int)(10000 * rate), 0));
    }
    
    /**
     * Shows a determinate horizontal dialog that cannot be cancelled, with maximum maxNum;
     * updateProgressDlg then moves its bar.
     */
    public void showProgressDlg( String title, String message, int maxNum) {
        ProgressDialogCreateInfo data;
        data = new ProgressDialogCreateInfo( title, message, false);
        data.max = maxNum;
        data.style = ProgressDialog.STYLE_HORIZONTAL;
        sendMessage( obtainMessage(SHOW_PROGRESS_DLG, data));
    }
    
    public void showIndeterminateProgressDlg( String title, String message) {
        ProgressDialogCreateInfo data;
        // Keeps the spinner style and a max of 0 set by the constructor.
        data = new ProgressDialogCreateInfo( title, message, true);
        sendMessage( obtainMessage(SHOW_PROGRESS_DLG, data));
    }

    public void updateProgressDlg( int progressValue, String msg) {
        sendMessage(
                obtainMessage( UPDATE_PROGRESS_DLG, progressValue, 0, msg));
    }

    public void hideProgressDlg() {
        sendEmptyMessage( HIDE_PROGRESS_DLG);
    }
    
    public void showToast( String text) {
        sendMessage( obtainMessage( SHOW_MESSAGE, text));
    }

    public Context getContext() {
        return mCtx;
    }
    
    public static class ProgressDialogCreateInfo {
        public String title;
        public String message;
        public boolean indeterminate;
        public boolean cancelable;
        public int max;
        public int style;
        
        public ProgressDialogCreateInfo( String title, String message,
                boolean indeterminate) {
            this.title = title;
            this.message = message;
            this.indeterminate = indeterminate;
            // These defaults mean not cancelable, max 0 and spinner style; showProgressDlg
            // replaces max and style after construction.
            this.cancelable = false;
            this.max = 0;
            this.style = ProgressDialog.STYLE_SPINNER;
        }
    }    
}
