/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves. The
 * analytics service is not rebuilt: trackers write their hits to the Android log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }
}
