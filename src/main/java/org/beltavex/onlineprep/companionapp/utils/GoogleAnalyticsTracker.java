package org.beltavex.onlineprep.companionapp.utils;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.beltavex.onlineprep.companionapp.R;

/**
 * Creates one tracker per TrackerName on first use; all of them share the same property id.
 */
public class GoogleAnalyticsTracker {
    // tracker id codes
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private MainActivity mActivity;

    public GoogleAnalyticsTracker(MainActivity currentActivity) {
        mActivity = currentActivity;
    }

    // create the tracker on first use and return it
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mActivity);
            Tracker t = analytics.newTracker(mActivity.getResources().getString(R.string.ga_property_id));

            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    // send a screen view hit for the given screen name
    private void trackScreen(String screenName, TrackerName trackerId) {
        Tracker mTracker = getTracker(trackerId);
        // The screen name stays on the shared tracker for later hits until it is set again.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // simplify app screen tracking for dev'er by prefixing the
    // project package name
    public void trackAppScreen(String screenLabel) {
        // retrieve package name from context
        String packageName = mActivity.getApplicationContext().getPackageName();

        // log in debug builds
        String screenName = packageName + ":" + screenLabel;
        if (mActivity.getResources().getBoolean(R.bool.debugger)) {
            Log.d("GoogleAnalyticsTracker",screenName);
        }

        // pass along the screen name
        trackScreen(screenName, TrackerName.APP_TRACKER);
    }

}
