/*
 * Shows webcams near a place. onCreate posts the list query to a Worker looper thread, and the
 * result comes back through mUiHandler to showWebCams. showWebCams either shows a no-data status
 * or gives the list to a WebCamAdapter on the gallery. The adapter fetches each picture lazily on
 * the same worker the first time its row is bound, and records the bitmap and a loaded flag per
 * position. The list query and every picture download share one worker thread, so they run one at
 * a time in the order they were posted.
 */
package com.dorrezo.moxiworld;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Webcams near the coordinates given in the "latitude" and "longitude" extras (strings). The list
 * and each picture are fetched on the worker's looper; results reach the UI through mUiHandler.
 */
public class WebCamView extends Activity {
    private static final String TAG = "WebCamView";

    private TextView mStatusView;
    private Gallery mGallery;
    private Worker mWorker;
    private Handler mWorkerHandler;
    private UiHandler mUiHandler;
    /**
     * Used only from runnables on the worker thread, both for the list and for the pictures.
     */
    private WeatherAdapter mWeatherAdapter = new WeatherAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.menu_webcam);
        setContentView(R.layout.webcamview);

        mStatusView = (TextView) findViewById(R.id.webcam_status);
        mGallery = (Gallery) findViewById(R.id.gallery);
        mStatusView.setText(R.string.wait_webcam);

        // The UI handler must exist before any worker task is posted, because the task posts to it
        // as its last step.
        mUiHandler = new UiHandler(this, mGallery);
        mWorker = new Worker("WebCamFind");
        // Worker starts its thread in its constructor, so its looper is ready here.
        mWorkerHandler = new Handler(mWorker.getLooper());

        final String latitude = getIntent().getStringExtra("latitude");
        final String longitude = getIntent().getStringExtra("longitude");
        mWorkerHandler.post(new Runnable() {
            public void run() {
                Vector<ContentValues> cams = null;
                try {
                    cams = mWeatherAdapter.queryWebCams(latitude, longitude);
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
                final Vector<ContentValues> result = cams;
                mUiHandler.post(new Runnable() {
                    public void run() {
                        showWebCams(result);
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread. With no cams the gallery gets no adapter and the status text stays
     * visible.
     */
    private void showWebCams(Vector<ContentValues> cams) {
        if (cams == null || cams.isEmpty()) {
            mStatusView.setText(R.string.webcam_no_data);
            return;
        }
        mStatusView.setVisibility(View.GONE);
        mGallery.setAdapter(new WebCamAdapter(cams));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the worker's looper, so tasks still waiting in its queue, such as picture
        // downloads, do not run.
        mWorker.quit();
    }

    /**
     * mLoaded, mRequested and mImages run parallel to mCams. They are indexed by gallery position
     * and sized once from the list.
     */
    private class WebCamAdapter extends BaseAdapter {
        private final Vector<ContentValues> mCams;
        /** Set once a picture's download has ended; mImages holds null where it failed. */
        private final boolean[] mLoaded;
        /**
         * Set on the UI thread when a download is queued, so a position rebound while its download
         * is pending is not queued twice.
         */
        private final boolean[] mRequested;
        private final Bitmap[] mImages;

        WebCamAdapter(Vector<ContentValues> cams) {
            mCams = cams;
            mLoaded = new boolean[cams.size()];
            mRequested = new boolean[cams.size()];
            mImages = new Bitmap[cams.size()];
        }

        public int getCount() {
            return mCams.size();
        }

        public Object getItem(int position) {
            return mCams.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when the gallery offers one. Every field below is set on both
            // paths, so nothing from a previous position is left showing.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.webcam_detail, parent, false);
            ContentValues cam = mCams.get(position);
            ((TextView) view.findViewById(R.id.LastUpdates)).setText(
                    cam.getAsString("name") + "\n" + cam.getAsString("updated"));

            ImageView image = (ImageView) view.findViewById(R.id.Cam_image);
            // A position is in one of three states: loaded with a bitmap; loaded after a failed
            // fetch (null bitmap, shown as no_webcam); or not yet loaded (Load_image shown and a
            // download requested).
            if (mLoaded[position]) {
                view.findViewById(R.id.Load_image).setVisibility(View.GONE);
                if (mImages[position] != null) {
                    image.setImageBitmap(mImages[position]);
                } else {
                    image.setImageResource(R.drawable.no_webcam);
                }
            } else {
                view.findViewById(R.id.Load_image).setVisibility(View.VISIBLE);
                // Clears a picture that a recycled view may still hold from another position.
                image.setImageDrawable(null);
                loadImage(position, cam.getAsString("image"));
            }
            return view;
        }

        private void loadImage(final int position, final String imageUrl) {
            // The position is already queued or done; the earlier request will mark it loaded.
            if (mRequested[position]) {
                return;
            }
            mRequested[position] = true;
            mWorkerHandler.post(new Runnable() {
                public void run() {
                    try {
                        // If the fetch throws, mImages keeps null at this position.
                        mImages[position] = mWeatherAdapter.queryWebCamImage(imageUrl);
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                    // Marked loaded even after a failure, so the row stops showing Load_image and
                    // falls back to no_webcam instead of retrying.
                    mLoaded[position] = true;
                    // Handed to mUiHandler because this runnable runs on the worker thread, not
                    // the UI thread.
                    mUiHandler.refreshView();
                }
            });
        }
    }
}
