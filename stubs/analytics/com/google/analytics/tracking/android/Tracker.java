// Stand-in for Google Analytics for Android v2, which no package registry serves.
// It logs each hit that it would send (tag GAV2) and drops hits while the app is opted out.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    static final String TAG = "GAV2";

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event " + category + "/" + action + "/" + label + (value != null ? "/" + value : ""));
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        send("timing " + category + "/" + name + "/" + label + " " + intervalInMilliseconds + " ms");
    }

    private void send(String hit) {
        if (!mAnalytics.isAppOptOut()) {
            Log.i(TAG, "sent " + hit + " to " + mTrackingId);
        } else if (mAnalytics.isDebug()) {
            Log.d(TAG, "dropped " + hit + ": app opted out");
        }
    }
}
