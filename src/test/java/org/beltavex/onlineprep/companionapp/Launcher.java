package org.beltavex.onlineprep.companionapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.beltavex.onlineprep.companionapp.utils.CompanionJS;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. Robolectric is the host that loads the app here: MainActivity is launched as a phone
 * would (create, start, resume), the main looper runs, and what the app then shows is printed.
 * Optional arguments: a user_auth_token and a user_id, handed to the app as the page does
 * (AndroidJS.provideAppInfo) before the launch that is reported.
 */
public class Launcher {

    /**
     * JUnit runs the launch so that Robolectric can host the activity off a device. The arguments
     * travel in a system property because the runner builds the test class itself.
     */
    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with status 0 only when the launch ran without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // With no arguments the split gives one empty string, so the length is 1 and the first
            // launch is skipped. Exactly two words are needed.
            String[] args = System.getProperty("launcher.args", "").trim().split("\\s+");
            if (args.length == 2) {
                // a first launch, whose page hands over the token and the user id
                ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
                MainActivity page = first.get();
                CompanionJS js = (CompanionJS) shadowOf(page.myWebView).getJavascriptInterface("AndroidJS");
                js.provideAppInfo(new JSONObject()
                        .put(page.getString(R.string.preference_user_auth_token), args[0])
                        .put(page.getString(R.string.preference_user_id), args[1]).toString());
                // The first activity is torn down so that the reported launch starts anew from the
                // pair the page saved.
                first.pause().stop().destroy();
            }

            // Only log lines written from here on reach stdout, so the first launch stays quiet.
            ShadowLog.stream = System.out;
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            // let the session check answer
            long deadline = System.currentTimeMillis() + 15000;
            TextView title = activity.findViewById(R.id.txt_offline_message);
            while (title == null && shadowOf(activity.myWebView).getLastLoadedUrl() == null
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                // Runs the tasks posted to the main looper, so that their results reach the views.
                shadowOf(Looper.getMainLooper()).idle();
                title = activity.findViewById(R.id.txt_offline_message);
            }

            // If neither happened before the deadline, the else branch prints a null URL.
            if (title != null) {
                TextView message = activity.findViewById(R.id.txt_offline_submessage);
                System.out.println("Error page: " + title.getText() + " - " + message.getText());
            } else {
                System.out.println("WebView loaded: " + shadowOf(activity.myWebView).getLastLoadedUrl());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
