/*
 * Ad-service stand-in for AdMob's 2010 Android SDK, which no registry serves. There is no ad
 * network here: every request tells the listener that no ad arrived, and nothing is drawn.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private SimpleAdListener mListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Without an ad there is nothing to show: the view takes no height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    public void setAdListener(SimpleAdListener listener) {
        mListener = listener;
    }

    public void requestFreshAd() {
        if (mListener != null) {
            mListener.onFailedToReceiveAd(this);
        }
    }

    /**
     * The interval is ignored in this stub, unlike AdMob's view, which uses it to time automatic
     * ad refreshes.
     */
    public void setRequestInterval(int seconds) {
    }

    public void cleanup() {
        mListener = null;
    }
}
