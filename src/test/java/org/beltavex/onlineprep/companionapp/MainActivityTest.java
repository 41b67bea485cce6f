package org.beltavex.onlineprep.companionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import coursesite.SessionServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.beltavex.onlineprep.companionapp.utils.CompanionJS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Has no port because the server listens on port 80, and every URL the tests expect is this
     * prefix plus a path.
     */
    private static final String HOST = "http://127.0.0.1";

    // the course server stand-in, knowing the pair tok / 42
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // the session check answers before the launch returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any token other than tok, or tok with a user id other than 42, gets 401 from this
        // server. If port 80 can't be bound, start throws and setUp fails.
        mServer = SessionServer.start("/api/session", "tok", "42");
    }

    @After
    public void tearDown() {
        // Guards against null because failedSessionCheckIsReportedWithoutTheToken stops the server
        // itself and clears this field.
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * setup() drives the activity from create through resume, so the session check and the first
     * page load have already happened when this returns.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // a first launch whose page hands over a token and a user id, as the site does
    private MainActivity launchWithSavedPair(String token, String userId) {
        MainActivity page = launch();
        js(page).provideAppInfo("{\"user_auth_token\":\"" + token + "\",\"user_id\":\"" + userId + "\"}");
        // Returns a second, fresh launch whose session check sends the pair the first launch
        // stored. The first activity is left undestroyed.
        return launch();
    }

    private static CompanionJS js(MainActivity activity) {
        // Fetches the object the activity registered on its WebView under the JavaScript name
        // AndroidJS, which is what the page's script would call.
        return (CompanionJS) shadowOf(activity.myWebView).getJavascriptInterface("AndroidJS");
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.myWebView);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // ShadowLog keeps every entry for a test, so this returns the newest message for the tag,
        // or null when the tag has logged nothing.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs each task that falls due in that
        // span, which lets the tests check delayed work at exact times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static TextView text(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void launchSetsUpWebViewAndLoadsLoginPage() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.swipe_container));
        assertNotNull(activity.findViewById(R.id.full_screen_video));
        assertNotNull(activity.findViewById(R.id.overlay));
        WebSettings settings = activity.myWebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The user agent must end with a space and the package name, so the site can tell requests
        // from this app apart.
        assertTrue(settings.getUserAgentString().endsWith(" " + activity.getPackageName()));
        assertNotNull(js(activity));
        // The launch screen view must be the first analytics entry, prefixed with the package name
        // and a colon.
        assertEquals(activity.getPackageName() + ":Launch Companion App",
                ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg);
        // With no saved pair, the launch ends on the login page.
        assertEquals(HOST + "/login", web(activity).getLastLoadedUrl());
    }

    @Test
    public void sessionCheckWithKnownPairOpensAuthenticatePage() {
        // The pair tok / 42 is the one the server knows, so it answers 200 and the app opens the
        // authenticate page.
        assertEquals(HOST + "/app/authenticate", web(launchWithSavedPair("tok", "42")).getLastLoadedUrl());
    }

    @Test
    public void sessionCheckWithUnknownPairLogsOut() {
        // The token old is unknown to the server, so it answers 401. The app then loads login,
        // shows the session-expired toast and resets both preferences to the empty string rather
        // than removing them.
        MainActivity activity = launchWithSavedPair("old", "42");
        assertEquals(HOST + "/login", web(activity).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.sharedPreferences.readPreference("user_auth_token"));
        assertEquals("", activity.sharedPreferences.readPreference("user_id"));
    }

    @Test
    public void pullToRefreshFollowsScrollAndRechecksSession() {
        MainActivity activity = launchWithSavedPair("tok", "42");
        // a touch that reached the layout leaves the next one to the page
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.refreshLayout.onTouchEvent(down);
        assertFalse(activity.refreshLayout.onInterceptTouchEvent(down));
        // Any scroll away from the top turns refresh off at once.
        activity.myWebView.scrollTo(0, 200);
        assertFalse(activity.refreshLayout.isEnabled());
        // Back at the top, refresh stays off for refreshDelayTime. At refreshDelayTime minus 100
        // ms it is still off, and after the last 100 ms it is on.
        activity.myWebView.scrollTo(0, 0);
        idleFor(MainActivity.refreshDelayTime - 100);
        assertFalse(activity.refreshLayout.isEnabled());
        idleFor(100);
        assertTrue(activity.refreshLayout.isEnabled());
        // Even 10 px below the top counts as scrolled, so refresh goes off again.
        activity.myWebView.scrollTo(0, 10);
        assertFalse(activity.refreshLayout.isEnabled());

        // The refresh listener is read from SwipeRefreshLayout's private field mListener, so
        // renaming that field breaks this test.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.refreshLayout, "mListener");
        // Refresh is turned back on first, so the check below shows that onRefresh itself turns it
        // off.
        activity.refreshLayout.setEnabled(true);
        pull.onRefresh();
        // Runs whatever the refresh posted to the main looper before the overlay and the reload
        // count are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
        assertFalse(activity.refreshLayout.isEnabled());
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void navigationKeepsSitePagesAndOpensOthersInBrowser() {
        MainActivity activity = launchWithSavedPair("tok", "42");
        WebViewClient client = web(activity).getWebViewClient();
        // Same-host links stay in the WebView (false) whether the path is under /app or not, and
        // they leave the saved user id alone.
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, HOST + "/app/course/1"));
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, HOST + "/password/reset"));
        assertEquals("42", activity.sharedPreferences.readPreference("user_id"));

        // Logout still loads in the WebView, but it clears both saved values and logs the Logout
        // View screen.
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, HOST + "/logout"));
        assertEquals("", activity.sharedPreferences.readPreference("user_auth_token"));
        assertEquals("", activity.sharedPreferences.readPreference("user_id"));
        assertEquals(activity.getPackageName() + ":Logout View", lastLog("GoogleAnalyticsTracker"));

        // A link to another host returns true and starts an ACTION_VIEW activity with
        // FLAG_ACTIVITY_NEW_TASK, so it opens outside the app.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "https://example.org/help"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/help", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // a link with no host or path, such as mailto:
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "mailto:help@example.org"));
        // getNextStartedActivity removes the intent it returns, so this call sees the mailto
        // intent rather than the earlier one.
        assertEquals("mailto:help@example.org", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageFinishedHidesOverlayClearsHistoryAndRestoresRefresh() {
        // This launch has no saved pair, so login is the page in view before the navigation.
        MainActivity activity = launch();
        WebViewClient client = web(activity).getWebViewClient();
        client.shouldOverrideUrlLoading(activity.myWebView, HOST + "/app/course/1");
        client.onPageFinished(activity.myWebView, HOST + "/app/course/1");
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // A finished page clears the WebView's history and clears localStorage through a
        // javascript: URL, which becomes the last loaded URL.
        assertTrue(web(activity).wasClearHistoryCalled());
        assertEquals("javascript:localStorage.clear();", web(activity).getLastLoadedUrl());
        assertFalse(activity.refreshLayout.isEnabled());
        // Refresh stays off right after the page finishes and is back on after 1000 ms of looper
        // time.
        idleFor(1000);
        assertTrue(activity.refreshLayout.isEnabled());
    }

    @Test
    public void loadErrorShowsOfflinePageAndRetryStartsAgain() {
        MainActivity activity = launch();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. Any received error swaps in the offline page with
        // its title, message and icon.
        web(activity).getWebViewClient().onReceivedError(activity.myWebView, -2, "offline", HOST + "/login");
        assertEquals(activity.getString(R.string.offline_title), text(activity, R.id.txt_offline_message).getText().toString());
        assertEquals(activity.getString(R.string.offline_message), text(activity, R.id.txt_offline_submessage).getText().toString());
        // The icon is checked by the resource id its drawable was created from.
        assertEquals(R.drawable.icon_offline, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.img_offline)).getDrawable()).getCreatedFromResId());

        // back leaves the error page, not the hidden WebView's history
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(0, web(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Retry removes the error page, so its button is gone, and the launch starts again with
        // login loaded.
        activity.findViewById(R.id.btn_offline_retry).performClick();
        assertNull(activity.findViewById(R.id.btn_offline_retry));
        assertEquals(HOST + "/login", web(activity).getLastLoadedUrl());
    }

    @Test
    public void errorTitlesShowTheirPagesAndOnly404RelabelsTheButton() {
        // Each row pairs the expected error title with the expected button label, and only 404
        // gets a label of its own.
        int[][] cases = {
                {R.string.offline_404_title, R.string.offline_404_button},
                {R.string.offline_500_title, R.string.offline_button},
                {R.string.offline_503_title, R.string.offline_button}};
        // The activity spots the status code inside a page title. For example, "Lesson - 404 Not
        // Found" must bring up offline_404_title with the offline_404_button label.
        String[] titles = {"Lesson - 404 Not Found", "Lesson - 500 Internal Error", "Lesson - 503 Site is down"};
        for (int i = 0; i < titles.length; i++) {
            // Each title gets a fresh launch, so one case's error page can't hide another's.
            MainActivity activity = launch();
            web(activity).getWebChromeClient().onReceivedTitle(activity.myWebView, titles[i]);
            assertEquals(activity.getString(cases[i][0]), text(activity, R.id.txt_offline_message).getText().toString());
            assertEquals(activity.getString(cases[i][1]), ((Button) activity.findViewById(R.id.btn_offline_retry)).getText().toString());
        }
    }

    @Test
    public void javascriptBridgeServesThePage() {
        MainActivity activity = launch();
        CompanionJS bridge = js(activity);
        bridge.showLongToast("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        bridge.showShortToast("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        // The test expects the bridge to report 1.0 as the version.
        assertEquals("1.0", bridge.appVersion());
        bridge.showLoadingOverlay();
        // Idling runs whatever the bridge posted to the main looper before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
        bridge.hideLoadingOverlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(bridge.isNetworkAvailable());
        // provideAppInfo stores the token and the user id under their preference keys.
        // appendAppInfo stores any other key as well, such as course here.
        bridge.provideAppInfo("{\"user_auth_token\":\"tok\",\"user_id\":\"42\"}");
        bridge.appendAppInfo("{\"course\":\"7\"}");
        assertEquals("tok", activity.sharedPreferences.readPreference(activity.getString(R.string.preference_user_auth_token)));
        assertEquals("42", activity.sharedPreferences.readPreference(activity.getString(R.string.preference_user_id)));
        assertEquals("7", activity.sharedPreferences.readPreference("course"));
    }

    @Test
    public void fullScreenVideoShowsOnceAndBackClosesItThenWalksHistory() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        List<String> hidden = new ArrayList<String>();
        FrameLayout video = new FrameLayout(activity);
        // The video view is placed inside a container that fullScreenComponent holds, and that
        // component is made visible.
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        assertEquals(View.VISIBLE, activity.fullScreenComponent.getVisibility());
        assertEquals(video.getParent().getParent(), activity.fullScreenComponent);
        // A second video while one is already shown gets its own hide callback called at once, and
        // the first one stays on screen.
        chrome.onShowCustomView(new FrameLayout(activity), () -> hidden.add("second"));
        assertEquals(List.of("second"), hidden);

        web(activity).setCanGoBack(true);
        // With a video showing, back hides it and calls the first video's callback instead of
        // going back in history, even though history exists.
        activity.onBackPressed();
        assertEquals(List.of("second", "first"), hidden);
        assertEquals(View.GONE, activity.fullScreenComponent.getVisibility());
        assertEquals(0, web(activity).getGoBackInvocations());
        // The next back press walks the WebView history. Once there is no history left, back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecyclePausesResumesAndDestroysWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Pause must pause the WebView and log the Pause screen. Resume must resume the WebView.
        controller.pause();
        assertTrue(web(activity).wasOnPauseCalled());
        assertEquals(activity.getPackageName() + ":Pause Companion App", lastLog("GoogleAnalyticsTracker"));
        controller.resume();
        assertTrue(web(activity).wasOnResumeCalled());
        // Destroy must destroy the WebView, detach it from its parent and log the Close screen.
        controller.pause().stop().destroy();
        assertTrue(web(activity).wasDestroyCalled());
        assertNull(activity.myWebView.getParent());
        assertEquals(activity.getPackageName() + ":Close Companion App", lastLog("GoogleAnalyticsTracker"));
    }

    @Test
    public void failedSessionCheckIsReportedWithoutTheToken() {
        // no server runs: the check fails
        mServer.stop(0);
        // Clearing the field keeps tearDown from stopping the server a second time.
        mServer = null;
        MainActivity activity = launchWithSavedPair("secret-token", "42");
        assertEquals(HOST + "/login", web(activity).getLastLoadedUrl());
        // The first notifier entry shows that the reporter registered for the development
        // environment.
        assertEquals("registered for environment: development", ShadowLog.getLogsForTag("AirbrakeNotifier").get(0).msg);
        String notice = lastLog("AirbrakeNotifier");
        // The failure notice must carry its comment and user_id=42, and the token must stay out of
        // it.
        assertTrue(notice, notice.contains("comment=Failed to authenticate user session"));
        assertTrue(notice, notice.contains("user_id=42"));
        assertFalse(notice, notice.contains("secret-token"));
    }

    @Test
    public void analyticsSendsScreenViewWithPackagePrefix() {
        MainActivity activity = launch();
        activity.gaTracker.trackAppScreen("Quiz");
        assertEquals(activity.getPackageName() + ":Quiz", lastLog("GoogleAnalyticsTracker"));
        // trackAppScreen logs the prefixed name under its own tag, and the tracker's send writes
        // it as a screenview hit under the GoogleAnalytics tag.
        assertTrue(lastLog("GoogleAnalytics").endsWith("screenview: " + activity.getPackageName() + ":Quiz"));
    }

    @Test
    public void linkToAnotherHostOpensInBrowserEvenOnAppPath() {
        MainActivity activity = launch();
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.myWebView, "http://127.0.0.2/app/course/1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void badJsonFromPageIsReportedWithTheDataAsComment() {
        MainActivity activity = launch();
        // JSON that fails to parse is reported, with the raw string the page sent as the comment.
        js(activity).provideAppInfo("{not json");
        assertTrue(lastLog("AirbrakeNotifier").contains("comment={not json"));
    }

    @Test
    public void authTokenStaysOutOfReportAndDebugLog() {
        MainActivity activity = launch();
        // Writing and reading the token must not print it under CompanionPrefs, and the error
        // report carries the user id but not the token.
        activity.sharedPreferences.writePreference("user_auth_token", "secret-token");
        activity.sharedPreferences.writePreference("user_id", "42");
        activity.sharedPreferences.readPreference("user_auth_token");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CompanionPrefs")) {
            assertFalse(item.msg, item.msg.contains("secret-token"));
        }
        assertFalse(activity.sharedPreferences.airbrakeReport().containsKey("user_auth_token"));
        assertEquals("42", activity.sharedPreferences.airbrakeReport().get("user_id"));
    }

    @Test
    public void everyDefinedResourceKeepsItsCommittedId() throws Exception {
        MainActivity activity = launch();
        int defined = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Only int fields are checked, which skips the int[] styleable arrays.
                if (field.getType() != int.class) {
                    continue;
                }
                int id = activity.getResources().getIdentifier(field.getName(), type.getSimpleName(), activity.getPackageName());
                // getIdentifier returns 0 for names it can't resolve, so only resources found at
                // run time are compared and counted.
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                    defined++;
                }
            }
        }
        // Adding or removing a resource changes this count of 40, so the number has to be updated
        // with the resources.
        assertEquals(40, defined);
    }
}
