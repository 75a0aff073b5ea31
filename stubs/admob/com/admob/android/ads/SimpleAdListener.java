/*
 * Ad-service stand-in for AdMob's 2010 Android SDK: the listener whose callbacks AdView calls.
 * Each does nothing until overridden.
 */
package com.admob.android.ads;

public class SimpleAdListener {
    public void onFailedToReceiveAd(AdView adView) {
    }

    public void onFailedToReceiveRefreshedAd(AdView adView) {
    }

    public void onReceiveAd(AdView adView) {
    }

    public void onReceiveRefreshedAd(AdView adView) {
    }
}
