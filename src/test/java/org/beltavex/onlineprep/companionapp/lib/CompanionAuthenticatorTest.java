/*
 * Tests how CompanionAuthenticator handles the session check's HTTP status by calling
 * onPostExecute directly on a freshly launched activity. A 401 with no token shows login without a
 * toast, and 404, 500 and 503 each show their own error page with its title, message and icon. Any
 * other status shows login. A null activity must be tolerated.
 */
package org.beltavex.onlineprep.companionapp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.beltavex.onlineprep.companionapp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanionAuthenticatorTest {
    private static final String HOST = "http://127.0.0.1";

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // launched without a token, so the login page is already loaded: move off it first
    private MainActivity launchOffLoginPage() {
        MainActivity activity = launch();
        // Without this, the last loaded URL would already be login, and the assertions could not
        // tell whether onPostExecute loaded it.
        activity.myWebView.loadUrl("about:blank");
        return activity;
    }

    @Test
    public void unauthorizedWithoutTokenShowsLoginWithoutToast() {
        MainActivity activity = launchOffLoginPage();
        new CompanionAuthenticator(activity, false).onPostExecute(401);
        assertEquals(HOST + "/login", shadowOf(activity.myWebView).getLastLoadedUrl());
        // No session-expired toast appears for a 401 when the check had no token.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorsShowTheirErrorPages() {
        // Each row gives the status code, then the expected title, message and icon resources.
        int[][] cases = {
                {404, R.string.offline_404_title, R.string.offline_404_message, R.drawable.icon_not_found},
                {500, R.string.offline_500_title, R.string.offline_500_message, R.drawable.icon_error},
                {503, R.string.offline_503_title, R.string.offline_503_message, R.drawable.icon_maintenance}};
        for (int[] c : cases) {
            MainActivity activity = launch();
            new CompanionAuthenticator(activity, false).onPostExecute(c[0]);
            assertEquals(activity.getString(c[1]), ((TextView) activity.findViewById(R.id.txt_offline_message)).getText().toString());
            assertEquals(activity.getString(c[2]), ((TextView) activity.findViewById(R.id.txt_offline_submessage)).getText().toString());
            ImageView icon = (ImageView) activity.findViewById(R.id.img_offline);
            assertEquals(c[3], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void anyOtherAnswerShowsLoginPage() {
        MainActivity activity = launchOffLoginPage();
        // 302 stands for any status with no case of its own, and it falls back to the login page.
        new CompanionAuthenticator(activity, false).onPostExecute(302);
        assertEquals(HOST + "/login", shadowOf(activity.myWebView).getLastLoadedUrl());
    }

    @Test
    public void answerAfterActivityIsGoneIsDropped() {
        // the activity was collected before the check answered
        new CompanionAuthenticator(null, false).onPostExecute(200);
    }
}
