/*
 * Stand-in for Google Analytics' Tracker: send writes the hit, with the property id and the
 * screen name, to the Android log. Nothing is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String LOG_TAG = "GoogleAnalytics";

    private final String mPropertyId;
    private String mScreenName;

    Tracker(String propertyId) {
        mPropertyId = propertyId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(LOG_TAG, mPropertyId + " " + hit.get("&t") + ": " + mScreenName);
    }
}
