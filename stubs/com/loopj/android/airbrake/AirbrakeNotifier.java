/*
 * Stand-in for the Airbrake notifier library, which no registry here serves. The error-report
 * service is not rebuilt: register keeps what it is given, and notify writes each notice
 * (environment, exception, params) to the Android log. Nothing is sent.
 */
package com.loopj.android.airbrake;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AirbrakeNotifier {
    private static final String LOG_TAG = "AirbrakeNotifier";

    private static Context sContext;
    private static String sApiKey;
    private static String sEnvironment;

    public static void register(Context context, String apiKey, String environment) {
        sContext = context;
        sApiKey = apiKey;
        sEnvironment = environment;
        Log.i(LOG_TAG, "registered for environment: " + environment);
    }

    public static void notify(Throwable e, Map<String, String> params) {
        Log.e(LOG_TAG, "notice [" + sEnvironment + "] " + e + " params: " + params);
    }
}
