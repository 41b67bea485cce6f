package org.beltavex.onlineprep.companionapp.utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.beltavex.onlineprep.companionapp.R;

/**
 * Hosts fullscreen video in the activity's fullScreenComponent, turns error titles into native
 * error pages, and logs console messages in debug builds.
 */
public class CompanionWebChromeClient extends WebChromeClient {

    // log class name for console
    private static final String LOG_CLASS_NAME = "CompanionConsole";

    // used to ensure video uses complete screen resolution
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mFullscreenContainer;
    private View mCustomView;

    private MainActivity mActivity;
    private Context mContext;

    public CompanionWebChromeClient(MainActivity currentActivity) {
        mActivity = currentActivity;
        mContext = mActivity.getApplicationContext();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            // Only one custom view at a time; a second request is dismissed at once through its
            // own callback so the WebView is not left waiting.
            callback.onCustomViewHidden();
        } else {
            // Views that are not a FrameLayout are not placed fullscreen but still reach super.
            if (view instanceof FrameLayout) {
                // reference the fullScreenComponent
                // and pass on the FrameLayout view
                // through to be used later in the WebChromeClient

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    // Software layer only on API 21 exactly; other versions keep their current
                    // layer type.
                    mActivity.fullScreenComponent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                mFullscreenContainer = new FrameLayout(mActivity);
                // Wrapping the view in a new container lets onHideCustomView remove it with a
                // single removeView.
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);

                mActivity.fullScreenComponent.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

                mCustomView = view;

                mActivity.fullScreenComponent.setVisibility(View.VISIBLE);
                // Kept so onHideCustomView can tell the WebView the view is gone; it is always set
                // together with mCustomView.
                mCustomViewCallback = callback;
            }
            super.onShowCustomView(view, callback);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        // query strings to search for in title
        String cr404 = "- 404 Not Found";
        String cr500 = "- 500 Internal Error";
        String cr503 = "- 503 Site is down";
        String errorMessage;
        String errorMessageSub;
        int errorImageId;

        // 404 error
        if (title.contains(cr404)) {
            errorMessage = mContext.getString(R.string.offline_404_title);
            errorMessageSub = mContext.getString(R.string.offline_404_message);
            errorImageId = R.drawable.icon_not_found;

            processErrorPage(errorMessage, errorMessageSub, errorImageId, view);
        }

        // 500 error
        if (title.contains(cr500)) {
            errorMessage = mContext.getString(R.string.offline_500_title);
            errorMessageSub = mContext.getString(R.string.offline_500_message);
            errorImageId = R.drawable.icon_error;

            processErrorPage(errorMessage, errorMessageSub, errorImageId, view);
        }

        // 503 error
        if (title.contains(cr503)) {
            errorMessage = mContext.getString(R.string.offline_503_title);
            errorMessageSub = mContext.getString(R.string.offline_503_message);
            errorImageId = R.drawable.icon_maintenance;

            processErrorPage(errorMessage, errorMessageSub, errorImageId, view);
        }
    }

    @Override
    public void onHideCustomView() {
        // make sure a view is defined
        if (mCustomView != null) {

            mActivity.fullScreenComponent.removeView(mFullscreenContainer);

            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mActivity.fullScreenComponent.setVisibility(View.GONE);
        }
    }

    @Override
    // append console messages to logs to improve Developer Experience
    public boolean onConsoleMessage(@NonNull ConsoleMessage msg) {
        // super's result is returned unchanged; logging here does not mark the message as handled.
        boolean handled = super.onConsoleMessage(msg);

        // do not display console messages except during debugging
        // and only on old devices
        if (mContext.getResources().getBoolean(R.bool.debugger)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Log.d(LOG_CLASS_NAME, msg.message() + " -- From line "
                        + msg.lineNumber() + " of "
                        + msg.sourceId());
            }
        }

        return handled;
    }

    /**
    * Process error page via MainActivity
    * @param errorMessage is the title to appear on the error page.
    * @param errorMessageSub is a description sentence.
    * @param errorImageId is the drawable to be used in the app wrapper.
    */
    protected void processErrorPage(String errorMessage, String errorMessageSub, int errorImageId, WebView view) {
        // ensure this is triggered on MainActivity
        // but from CompanionWebChromeClient
        // load custom pages with custom messages
        mActivity.processErrorPage(errorMessage, errorMessageSub, errorImageId, view);
    }
}
