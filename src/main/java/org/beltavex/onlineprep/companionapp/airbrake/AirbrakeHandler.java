package org.beltavex.onlineprep.companionapp.airbrake;

import android.content.Context;

import com.loopj.android.airbrake.AirbrakeNotifier;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.beltavex.onlineprep.companionapp.R;

/**
 * Wraps the crash reporter: registers it once per instance with an environment picked from the API
 * host, and swallows any reporting failure so reporting never throws into callers.
 */
public class AirbrakeHandler {

    private final static String API_KEY = "YOUR_AIRBRAKE_API_KEY";
    private MainActivity mActivity;
    private Map<String, String> mMap;
    public String comment = null;

    // Public Constructor
    public AirbrakeHandler(MainActivity currentActivity) {
        mActivity = currentActivity;
        Context mContext = mActivity.getApplicationContext();
        String envRegex = "\\.?staging\\.";
        String apiHost = mContext.getResources().getString(R.string.api_host);
        Pattern envRegexLocal = Pattern.compile(MainActivity.localRegex);
        Pattern envRegexStaging = Pattern.compile(envRegex);
        String env;

        // The local pattern is tested first, so a host matching both patterns counts as
        // development; a host matching neither is production.
        if (envRegexLocal.matcher(apiHost).find()) {
            env = "development";
        } else if (envRegexStaging.matcher(apiHost).find()) {
            env = "staging";
        } else {
            env = "production";
        }

        // setup airbrake
        // available environments: development, staging, production
        // chosen from the api host
        AirbrakeNotifier.register(mContext, API_KEY, env);
    }

    // Catches exception and appends sharedPreferences
    public void notify(Throwable e) {
        // populateMap sits inside the try, so a failure while reading preferences is swallowed
        // too.
        try {
            populateMap();
            AirbrakeNotifier.notify(e, mMap);
        }
        catch (Exception expected) {
            // do nothing
        }
    }

    // Catches exception with explicit params
    public void notify(Throwable e, Map<String, String> params) {
        try {
            AirbrakeNotifier.notify(e, params);
        }
        catch (Exception expected) {
            // do nothing
        }
    }

    // Setup sharedPrefernces for airbrake issue
    private void populateMap () {

        // retrieve preferences
        mMap = mActivity.sharedPreferences.airbrakeReport();

        // if no preferences are present start new map
        if (mMap.isEmpty()) {
            mMap = new HashMap<String, String>();
        }

        // comment only if defined
        if (comment != null) {
            // The comment field is read but never cleared here, so it stays on later reports until
            // a caller replaces it.
            mMap.put("comment", comment);
        }
    }
}
