// Stand-in for Google Analytics for Android v2, which no package registry serves.
// It keeps the app-level switches; its Tracker logs the hits that it would send.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private boolean mAppOptOut;
    private boolean mDebug;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    boolean isAppOptOut() {
        return mAppOptOut;
    }

    boolean isDebug() {
        return mDebug;
    }
}
