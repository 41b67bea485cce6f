/*
 * Wraps the activity's private SharedPreferences as string reads and writes, with debug logging
 * switched by the debugger boolean resource. Logged values pass through loggableValue, which masks
 * the auth token. airbrakeReport builds a copy of every stored entry except the auth token, for
 * attaching to error reports.
 */
package org.beltavex.onlineprep.companionapp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.beltavex.onlineprep.companionapp.R;

public class CompanionSharedPreferences {

    private static final String LOG_CLASS_NAME = "CompanionPrefs";

    private MainActivity mActivity;
    private Context mContext;
    private SharedPreferences mPreferences;
    private boolean mDebugger;

    public CompanionSharedPreferences(MainActivity currentActivity) {
        mActivity = currentActivity;
        mContext = mActivity.getApplicationContext();
        // getPreferences uses a file tied to this activity's class, so other activities reading
        // their own preferences would not see these values.
        mPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        mDebugger = mContext.getResources().getBoolean(R.bool.debugger);
    }

    // store values in sharedPrefernces
    public boolean writePreference(String key, String val) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, val);

        // display value to ensure key val was stored correctly
        if (mDebugger) {
            Log.d(LOG_CLASS_NAME, "Storing key: " + key + " with val: " + loggableValue(key, val));
        }

        // commit writes synchronously and returns false if the write fails, which is passed back
        // to the caller.
        return editor.commit();
    }

    // read from sharedPrefences
    public String readPreference(String key) {
        // A missing key reads as an empty string, never null, so callers such as the authenticator
        // can call isEmpty directly.
        String mValue = mPreferences.getString(key, "");

        // display value to ensure key val was stored correctly
        if (mDebugger) {
            Log.d(LOG_CLASS_NAME, "Reading key: " + key + " as val: " + loggableValue(key, mValue));
        }

        return mValue;
    }

    // keep the auth token out of the logs
    private String loggableValue(String key, String val) {
        // Only the exact auth token key is masked; the value itself is still stored and returned
        // unchanged.
        if (mContext.getString(R.string.preference_user_auth_token).equals(key)) {
            return "***";
        }
        return val;
    }

    // remove value from sharedPreferences
    public boolean removePreference(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(key);
        return editor.commit();
    }

    // get all sharedpreferences used by the app
    private Map<String, String> getAll() {
        Map<String, String> mMapPreferences = new HashMap<String, String>();
        Map<String, ?> mKeys = mPreferences.getAll();

        for (Map.Entry<String, ?> entry : mKeys.entrySet()) {
            // toString turns values stored under non-string types into text so the map can hold
            // only strings.
            mMapPreferences.put(entry.getKey(), entry.getValue().toString());
        }

        return mMapPreferences;
    }

    // format airbrake reporting
    public Map<String, String> airbrakeReport() {
        Map<String, String> mAirbrakeMap = new HashMap<String, String>();

        // make sure to remove auth_token from export map
        for (Map.Entry<String, String> entry : getAll().entrySet()) {
            // Example: with user_id, a second key and the auth token key stored, the report holds
            // user_id and the second key only.
            if (!entry.getKey().equals(mContext.getString(R.string.preference_user_auth_token))) {
                mAirbrakeMap.put(entry.getKey(), entry.getValue());
            }
        }

        return mAirbrakeMap;
    }
}
