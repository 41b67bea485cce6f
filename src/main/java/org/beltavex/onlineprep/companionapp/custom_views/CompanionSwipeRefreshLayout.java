/*
 * A SwipeRefreshLayout that stops a pull-to-refresh from starting while more than one finger is
 * down. onTouchEvent always passes the event to the base layout first and then updates
 * mCaptureEvents. That flag decides its own return value and whether onInterceptTouchEvent may
 * intercept. Attaching to a window turns capturing on and detaching turns it off.
 */
package org.beltavex.onlineprep.companionapp.custom_views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CompanionSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Whether this layout may intercept and consume touches. Each ACTION_DOWN clears it, and it is
     * set again only in the default branch or on attach.
     */
    private boolean mCaptureEvents;
    private boolean mDownTouch = false;

    public CompanionSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CompanionSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean eventConsumed = true;
        super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // we can't be sure yet if this ACTION_DOWN starts a 1 finger gesture
                // or a multi-finger gesture (e.g. zoom in/out)
                mCaptureEvents = false;
                mDownTouch = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Only an up that follows a recorded down counts as a click. Otherwise there is no
                // break, so the case falls through to default and is handled like a move.
                if (mDownTouch) {
                    mDownTouch = false;
                    performClick();
                    break;
                }
            default:
                // more than one finger: disable refreshing and stop capturing,
                // otherwise re-enable it
                if (ev.getPointerCount()>1 && isEnabled()) {
                    setEnabled(false);
                    mCaptureEvents = false;
                }
                else if (!isEnabled()) {
                    setEnabled(true);
                    mCaptureEvents = true;
                }
                eventConsumed = mCaptureEvents;
                break;
        }
        return eventConsumed;
    }

    @Override
    public boolean performClick() {
        // call super.performClick to make accessibility services happy
        super.performClick();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mCaptureEvents && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mCaptureEvents = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCaptureEvents = false;
    }
}
