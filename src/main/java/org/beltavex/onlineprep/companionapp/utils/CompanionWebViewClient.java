package org.beltavex.onlineprep.companionapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.beltavex.onlineprep.companionapp.R;

/**
 * Decides which links stay in the WebView and which open in another app, tracks screens, clears
 * storage and history after logout and app pages, and gates pull-to-refresh around page loads.
 */
public class CompanionWebViewClient extends WebViewClient {

    // clear webkit local storage and history after the next page load
    private boolean mShouldClearHistory = false;

    // used to capture common url endpoints as regex
    private String mLoginRegex;
    private String mLogoutRegex;
    /**
     * matches() must cover the whole path: "/app/home" matches, "/app" does not.
     */
    private final String mAuthRegex = "/app/.*";
    private String mNoEnrollmentsRegex;
    private String mPasswordRegex;
    private String mSessionRegex;

    private String mHost;
    private String mPath;

    // delayed re-enabling of pull-to-refresh
    private Handler myHandler;
    private Runnable myRunnable;

    private MainActivity mActivity;
    private Context mContext;

    // public Constructor
    public CompanionWebViewClient(MainActivity currentActivity) {
        mActivity = currentActivity;
        mContext = mActivity.getApplicationContext();

        // build out endpoints regex strings
        mLoginRegex = "\\" + mContext.getString(R.string.login_path);
        mLogoutRegex = "\\" + mContext.getString(R.string.logout_path);
        mNoEnrollmentsRegex = "\\" + mContext.getString(R.string.no_enrollments_path);
        mPasswordRegex = "\\" + mContext.getString(R.string.password_reset_path);
        mSessionRegex = "\\" + mContext.getString(R.string.session_path);
    }

    // ensure we are allowed access to url
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // false lets the WebView load the url itself; true means another activity took it.
        boolean handled = false;

        // parse request uri
        Uri uri = Uri.parse(url);

        // capture host
        mHost = uri.getHost();

        // capture path (none for links such as mailto:)
        mPath = uri.getPath() != null ? uri.getPath() : "";

        // clear local storage and history on logout and app pages
        if (mPath.matches(mLogoutRegex) || mPath.matches(mAuthRegex)) {
            // Consumed in onPageFinished once the next load completes.
            mShouldClearHistory = true;
        }

        // google analytics tracking
        if (mPath.matches(mAuthRegex)) {
            mActivity.gaTracker.trackAppScreen("Companion View");
        }
        if (mPath.matches(mLoginRegex)) {
            mActivity.gaTracker.trackAppScreen("Login View");
        }

        // handle user logout and clear when appropriate
        if (mPath.matches(mLogoutRegex)) {
            // Logout always stays in the WebView, whatever the host.
            mActivity.userDidLogOut();
            mActivity.gaTracker.trackAppScreen("Logout View");
        }
        // otherwise allow or deny new window based on auth venue and host
        else if (!shouldPreventNewWindow()) {
            // google analytics tracking
            mActivity.gaTracker.trackAppScreen("Open External Source");

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            // NEW_TASK is needed because startActivity is called on the application context, not
            // on an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // show friendly offline page
        mActivity.gaTracker.trackAppScreen("Offline View");

        // The WebView is destroyed here and cannot load further pages.
        mActivity.myWebView.destroy();
        mActivity.showOfflineView();
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        super.onPageFinished(webview, url);

        // ensure pull-to-refresh is disabled
        mActivity.refreshLayout.setEnabled(false);

        // drop any pending re-enable
        if (myHandler != null) {
            // Dropping the pending re-enable makes each load restart the delay instead of stacking
            // callbacks. The Handler is created on the first page load.
            myHandler.removeCallbacks(myRunnable);
        }
        else { myHandler = new Handler(); }

        if (myRunnable == null) {
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    // re-enable pull-to-refresh
                    mActivity.refreshLayout.setEnabled(true);
                }
            };
        }

        // re-enable pull-to-refresh a second later
        myHandler.postDelayed(myRunnable, MainActivity.refreshDelayTime);

        // execute local storage clearning for appropriate pages
        if (mShouldClearHistory) {
            // Runs in the page just loaded. clearHistory after a load drops the entries before it,
            // so back cannot return to earlier pages.
            mActivity.myWebView.loadUrl("javascript:localStorage.clear();");
            mActivity.myWebView.clearHistory();

            // only call this once until ready again
            mShouldClearHistory = false;
        }

        // hide the progress bar
        ProgressBar mProgress = (ProgressBar) mActivity.findViewById(R.id.progress_bar);
        LinearLayout mOverlay = (LinearLayout) mActivity.findViewById(R.id.overlay);

        // make sure progressBar on page
        if (mProgress != null && mProgress.getVisibility() != View.GONE) {
            // A missing overlay view ends up in the catch and is reported instead of crashing.
            try {
                mProgress.setVisibility(View.GONE);
                mOverlay.setVisibility(View.GONE);
            } catch (Exception ex) {
                mActivity.airbrakeLogger.notify(ex);
            }
        }
    }

    // based on resource conditions determine whether to load in current
    // webwrapper or allow the new intent to capture
    // @return Boolean true prevent new window from opening
    // otherwise false
    private boolean shouldPreventNewWindow() {
        boolean handled = false;

        // only process outbound traffic for allowed host
        // and only within the application
        boolean isFromHost = mContext.getResources().getString(R.string.api_host).equals(mHost);
        if (isFromHost) {

            // keep the following within the webview:
            // app pages, logout, login, no enrollments,
            // password reset and session urls
            if (mPath.matches(mAuthRegex) ||
                mPath.matches(mLogoutRegex) ||
                mPath.matches(mLoginRegex) ||
                mPath.matches(mNoEnrollmentsRegex) ||
                mPath.matches(mPasswordRegex) ||
                mPath.matches(mSessionRegex)) {

                handled = true;
            }
        }

        return handled;
    }
}
