// Stand-in for Google Analytics for Android v2, which no package registry serves.
// Hits are logged at once, so the dispatch period is only recorded.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
    private static GAServiceManager sInstance;

    private int mDispatchPeriod;

    public static synchronized GAServiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GAServiceManager();
        }
        return sInstance;
    }

    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
        mDispatchPeriod = dispatchPeriodInSeconds;
        Log.d(Tracker.TAG, "dispatch period " + mDispatchPeriod + " s");
    }
}
