/*
 * Methods that page JavaScript can call on the hosting activity, marked with @JavascriptInterface.
 * They cover toasts, the app version, the loading overlay, network state and storing key-value
 * data. The two app-info methods parse a JSON object and write each entry into the activity's
 * shared preferences. On failure they send the raw payload to Airbrake as the comment.
 */
package org.beltavex.onlineprep.companionapp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Iterator;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.json.JSONObject;

public class CompanionJS {

    private MainActivity mActivity;
    private Context mContext;

    public CompanionJS(MainActivity currentActivity) {
        mActivity = currentActivity;
        mContext = mActivity.getApplicationContext();
    }

    // custom helper method for displaying messages aka Toasts of varying length
    private void myToastMessage(String msg, int duration) {
        Toast m = Toast.makeText(mContext, msg, duration);
        m.show();
    }

    @JavascriptInterface
    public void showLongToast(String msg) {
        myToastMessage(msg, Toast.LENGTH_LONG);
    }

    @JavascriptInterface
    public void showShortToast(String msg) {
        myToastMessage(msg, Toast.LENGTH_SHORT);
    }

    @JavascriptInterface
    public String appVersion() {
        String version = "";
        try {
            // Flag 0 asks for no extra package details. On NameNotFoundException the error is
            // reported and an empty string is returned.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mActivity.airbrakeLogger.comment = "Unable to retrieve appVersion";
            mActivity.airbrakeLogger.notify(e);
        }
        return version;
    }

    @JavascriptInterface
    public void showLoadingOverlay() {
        mActivity.handleOverlay(View.VISIBLE);
    }

    @JavascriptInterface
    public void hideLoadingOverlay() {
        mActivity.handleOverlay(View.GONE);
    }

    @JavascriptInterface
    public boolean isNetworkAvailable() {
        NetworkAvailability checker = new NetworkAvailability(mActivity);
        return checker.isConnected;
    }

    @JavascriptInterface
    public void provideAppInfo(String data) {
        try {
            JSONObject mReq = new JSONObject(data);
            Iterator<?> keys = mReq.keys();

            while(keys.hasNext()) {
                String key = (String) keys.next();
                // getString turns numbers and booleans into text, and nested objects or arrays
                // into their JSON text, before each value is stored.
                String val = mReq.getString(key);

                // write to sharedpref
                mActivity.sharedPreferences.writePreference(key, val);
            }
        } catch (Exception e) {
            // Entries written before the failure stay stored, and the whole raw data string
            // becomes the Airbrake comment.
            e.printStackTrace();
            mActivity.airbrakeLogger.comment = data;
            mActivity.airbrakeLogger.notify(e);
        }
    }

    @JavascriptInterface
    public void appendAppInfo(String data) {
        try {
            JSONObject mReq = new JSONObject(data);
            Iterator<?> keys = mReq.keys();

            while(keys.hasNext()) {
                String key = (String) keys.next();
                // Same handling as provideAppInfo: each key overwrites any stored value of that
                // name, and other stored keys are left alone.
                String val = mReq.getString(key);

                // write to sharedpref
                mActivity.sharedPreferences.writePreference(key, val);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.airbrakeLogger.comment = data;
            mActivity.airbrakeLogger.notify(e);
        }
    }

}
