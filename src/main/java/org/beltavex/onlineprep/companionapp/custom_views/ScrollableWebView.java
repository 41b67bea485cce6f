/*
 * Extends WebView so that other code can follow its scrolling. onScrollChanged first lets WebView
 * do its own work, then passes the new left and top offsets to the one callback set through
 * setOnScrollChangedCallback, if there is one.
 */
package org.beltavex.onlineprep.companionapp.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollableWebView extends WebView {
    /**
     * Holds at most one listener. Null is the starting value and means scroll changes are not
     * reported.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ScrollableWebView(Context context) {
        super(context);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // hand the new offsets on
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }

    /**
     * Replaces any earlier callback, and passing null stops the reports.
     */
    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    // told of every scroll with the new left and top offsets
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }
}
