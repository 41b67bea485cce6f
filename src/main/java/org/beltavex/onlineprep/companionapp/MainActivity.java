/*
 * Hosts the companion web app in a WebView. onCreate reads the host and endpoint paths from
 * resources and picks http for hosts matching localRegex, otherwise https. It then sets up
 * analytics and preferences and calls run(). run() inflates the main layout, rebuilds the WebView,
 * and either loads the login page or starts CompanionAuthenticator on the session URL, depending
 * on the stored auth token. processErrorPage swaps in an error layout, and retry() calls run()
 * again to rebuild everything. Lifecycle callbacks log analytics screens and pause or resume the
 * current WebView.
 */
package org.beltavex.onlineprep.companionapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.beltavex.onlineprep.companionapp.airbrake.AirbrakeHandler;
import org.beltavex.onlineprep.companionapp.custom_views.CompanionSwipeRefreshLayout;
import org.beltavex.onlineprep.companionapp.custom_views.ScrollableWebView;
import org.beltavex.onlineprep.companionapp.lib.CompanionAuthenticator;
import org.beltavex.onlineprep.companionapp.lib.CompanionSharedPreferences;
import org.beltavex.onlineprep.companionapp.listeners.PullToRefreshListener;
import org.beltavex.onlineprep.companionapp.utils.CompanionJS;
import org.beltavex.onlineprep.companionapp.utils.CompanionWebChromeClient;
import org.beltavex.onlineprep.companionapp.utils.CompanionWebViewClient;
import org.beltavex.onlineprep.companionapp.utils.GoogleAnalyticsTracker;

public class MainActivity extends Activity {
    /**
     * Delay in milliseconds between the page settling at scroll (0,0) and pull to refresh being
     * enabled.
     */
    public static final int refreshDelayTime = 1000;
    private String mHost;
    private String mProtocol;
    private String mLoginPath;
    private String mAuthPath;
    private String mSessionPath;
    public GoogleAnalyticsTracker gaTracker;

    private CompanionWebChromeClient mWebChromeClient;
    public AirbrakeHandler airbrakeLogger;
    public CompanionSharedPreferences sharedPreferences;
    public CompanionSwipeRefreshLayout refreshLayout;
    public static String localRegex = ".*benchprep.localhost|\\d+\\.\\d+\\.\\d+\\.\\d+";
    // Main activity layout widgets
    public ScrollableWebView myWebView;
    /**
     * Read from R.bool.debugger and passed to setWebContentsDebuggingEnabled on KitKat and later.
     */
    private boolean mDebugTools;
    /**
     * Looked up again on every run(); back handling reads its visibility to decide whether back
     * closes the full screen view.
     */
    public FrameLayout fullScreenComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Host and API endpoint defined in /res/values/strings.xml
        mHost = getString(R.string.api_host);
        mLoginPath = getString(R.string.login_path);
        mSessionPath = getString(R.string.session_path);
        mAuthPath = getString(R.string.authenticate_path);
        mProtocol = "https://";
        mDebugTools = getResources().getBoolean(R.bool.debugger);
        airbrakeLogger = new AirbrakeHandler(this);

        // A host such as "api.example.com" fails the match and keeps https, while a dotted numeric
        // host switches to http.
        if (mHost.matches(localRegex)) {
            mProtocol = "http://";
        }

        // Needs to be first, because it'll fail if we try
        // to do it in any way after setContentView()
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // Created before trackAppScreen below, which calls it without a null check.
        if (gaTracker == null) {
            setupGoogleAnalytics();
        }
        // Must exist before run(), which reads the auth token through it.
        setupSharedPreferences();

        gaTracker.trackAppScreen("Launch Companion App");

        run();
    }

    /**
     * Rebuilds the main screen from scratch, so it can be called again after an error layout has
     * replaced the content view.
     */
    public void run() {
        // Get the user auth token from SharedPrefs
        final String user_auth_token = sharedPreferences.readPreference(getString(R.string.preference_user_auth_token));

        // Locate assets outlined in /res/layout/activity_main.xml
        setContentView(R.layout.activity_main);
        fullScreenComponent = (FrameLayout) findViewById(R.id.full_screen_video);

        // Optional: Enables debugging remote WebView using Chrome: chrome://inspect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(mDebugTools);
        }

        refreshLayout = (CompanionSwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(new PullToRefreshListener(this));
        // Stays disabled until the scroll callback in configureWebView enables it.
        refreshLayout.setEnabled(false);

        // Release the WebView of the layout that this one replaced
        if (myWebView != null) {
            myWebView.destroy();
        }
        // Location of the webview in /res/layout/activity_main.xml
        myWebView = (ScrollableWebView) findViewById(R.id.webview);

        // Apply WebView settings, the JavaScript interface and the scroll callback
        configureWebView();

        // Lazily-load new CompanionWebChromeClient instance
        if (mWebChromeClient == null) {
            // Kept across run() calls, so each new WebView shares the same chrome client, which
            // onBackPressed also uses.
            mWebChromeClient = new CompanionWebChromeClient(this);
        }
        // Chrome-Client object that handles browser-specific calls
        myWebView.setWebChromeClient(mWebChromeClient);

        // Client object that handles most app-related calls
        myWebView.setWebViewClient(new CompanionWebViewClient(this));

        // Authenticate if user has an auth token
        if (user_auth_token.equals("")) {
            loginPage();
        } else {
            Authenticate();
        }
    }

    /**
     * Called with a Button or a container view; a container has its children cleared before run()
     * replaces the whole content view.
     */
    public void retry(View view) {
        if (!(view instanceof Button)) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (null != viewGroup) {
                viewGroup.removeAllViews();
                viewGroup.refreshDrawableState();
            }
        }

        if (gaTracker == null) {
            setupGoogleAnalytics();
        }
        gaTracker.trackAppScreen("Retry App Launch");

        run();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (gaTracker == null) {
            setupGoogleAnalytics();
        }
        gaTracker.trackAppScreen("Close Companion App");

        if (myWebView != null) {
            ((ViewGroup) myWebView.getParent()).removeView(myWebView);
            myWebView.removeAllViews();
            myWebView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (gaTracker == null) {
            setupGoogleAnalytics();
        }
        gaTracker.trackAppScreen("Pause Companion App");

        if (myWebView != null) {
            // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume
            // has to call resumeTimers to undo it.
            myWebView.pauseTimers();
            myWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (gaTracker == null) {
            setupGoogleAnalytics();
        }
        gaTracker.trackAppScreen("Resume Companion App");

        if (myWebView != null) {
            myWebView.resumeTimers();
            myWebView.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // With the full screen view hidden, back walks the shown WebView's history first (not that
        // of one the error page replaced). With it shown, back only closes that view.
        if (myWebView != null && myWebView.isAttachedToWindow() && myWebView.canGoBack() && fullScreenComponent.getVisibility() == View.GONE) {
            myWebView.goBack();
        } else if (fullScreenComponent.getVisibility() == View.VISIBLE){
            // Non-null here because run() always creates it before the full screen view can be
            // shown.
            mWebChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    // Configure the WebView to load javascript
    @SuppressLint({"SetJavaScriptEnabled", "AddJavaScriptInterface"})
    private void configureWebView() {
        WebSettings webSettings = myWebView.getSettings();
        int bgColor;

        // Before API 23 the theme-less getColor is the only overload; from API 23 on the
        // theme-aware one is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bgColor = getResources().getColor(R.color.main_background);
        } else {
            bgColor = getResources().getColor(R.color.main_background, getTheme());
        }

        myWebView.setScrollbarFadingEnabled(true);
        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setBackgroundColor(bgColor);

        // Needed to make the main webview page functional
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadsImagesAutomatically(true);

        // Append App package name to user agent so it can be identified within APIs
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " +getApplicationContext().getPackageName());

        // App cache files go under the app's cache directory and are read with the default cache
        // mode.
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setSaveFormData(false);
        // setSavePassword is only called up to API 18.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(false);
        }

        // Create a JavaScript Interface for opening the Video Player
        myWebView.addJavascriptInterface(new CompanionJS(this), "AndroidJS");

        // Enable pull to refresh only after the page has stayed scrolled to the top for a moment
        myWebView.setOnScrollChangedCallback(new ScrollableWebView.OnScrollChangedCallback() {
            // Per-callback state: the pending enable task, its Handler and whether a task is
            // already queued.
            private Runnable myRunnable;
            private Handler myHandler;
            private boolean didPostRunnable;

            @Override
            public void onScroll(int l, int t) {
                // new Handler() binds to the looper of the thread delivering the first scroll
                // event.
                if (myHandler == null) {
                    myHandler = new Handler();
                }

                // Recreated after a scroll away from the top discarded the previous one.
                if (myRunnable == null) {
                    myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setEnabled(true);
                            didPostRunnable = false;
                        }
                    };
                }

                // Example: scrolling to (0,0) posts the task once, and repeated (0,0) events do
                // not post it again; if t becomes 40 within 1000 ms, the task is cancelled and
                // refresh stays disabled, otherwise refresh is enabled after 1000 ms.
                if (l > 0 || t > 0) {
                    myHandler.removeCallbacks(myRunnable);
                    myRunnable = null;
                    didPostRunnable = false;
                    if (refreshLayout.isEnabled()) {
                        refreshLayout.setEnabled(false);
                    }
                } else if (!didPostRunnable) {
                    didPostRunnable = true;
                    myHandler.postDelayed(myRunnable, refreshDelayTime);
                }
            }
        });
    }

    /**
     * Sets the progress bar and overlay to the given visibility on the UI thread; a view missing
     * from the current layout is skipped.
     */
    public void handleOverlay(final int visibility) {
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress_bar);
        final LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.setVisibility(visibility);
                }
                if (overlay != null) {
                    overlay.setVisibility(visibility);
                }
            }
        });
    }

    public void authorizePage() {
        // The URL is a plain concatenation with no separator added, so each path resource supplies
        // its own leading part.
        myWebView.loadUrl(mProtocol + mHost + mAuthPath);
    }

    public void loginPage() {
        myWebView.loadUrl(mProtocol + mHost + mLoginPath);
    }

    /**
     * Replaces the whole content view, so myWebView stays referenced but detached until run()
     * destroys it on retry.
     */
    public void processErrorPage(String message, String subMessage, int errorImage, WebView view) {
        // Stop any errored webpages from loading
        if (view != null) {
            view.stopLoading();
        }

        // Show the Retry Logic View
        setContentView(R.layout.error_page);

        // Edit TextView Title and Message to reflect the Messaging given to Method
        TextView messageField = (TextView) findViewById(R.id.txt_offline_message);
        messageField.setText(message);

        // Add a relevant image
        ImageView errorIcon = (ImageView) findViewById(R.id.img_offline);
        errorIcon.setImageResource(errorImage);

        // The screen name is the message plus " View", for example "<offline title> View".
        gaTracker.trackAppScreen(message + " View");

        // If there's a submessage, add that to the subtitle area of the view
        if (subMessage != null) {
            TextView subMessageField = (TextView) findViewById(R.id.txt_offline_submessage);
            subMessageField.setText(subMessage);
        }

        // Only the not-found icon changes the retry button text; every other error keeps the
        // layout's default label.
        if (errorImage == R.drawable.icon_not_found) {
            Button btn = (Button) findViewById(R.id.btn_offline_retry);
            btn.setText(getString(R.string.offline_404_button));
        }
    }

    // Removes auth token and user id from shared preferences
    public void userDidLogOut() {
        sharedPreferences.removePreference(getString(R.string.preference_user_auth_token));
        sharedPreferences.removePreference(getString(R.string.preference_user_id));
    }

    public void showOfflineView() {
        String errorMessage = getApplicationContext().getString(R.string.offline_title);
        String subMessage = getApplicationContext().getString(R.string.offline_message);
        int errorImageId = R.drawable.icon_offline;

        // Passes no view, so no page load is stopped.
        processErrorPage(errorMessage, subMessage, errorImageId);
    }

    public void processErrorPage(String message, String subMessage, int errorImage) {
        processErrorPage(message, subMessage, errorImage, null);
    }

    /**
     * willRefresh is handed to the authenticator, which is run with the session URL built like the
     * other endpoint URLs.
     */
    public void Authenticate(boolean willRefresh) {
        CompanionAuthenticator task = new CompanionAuthenticator(this, willRefresh);
        task.execute(mProtocol + mHost + mSessionPath);
    }

    public void Authenticate() {
       // Used on first launch and on retry, where no refresh is intended.
       Authenticate(false);
    }

    private void setupGoogleAnalytics() {
        gaTracker = new GoogleAnalyticsTracker(this);
    }

    private void setupSharedPreferences() {
        sharedPreferences = new CompanionSharedPreferences(this);
    }
}
