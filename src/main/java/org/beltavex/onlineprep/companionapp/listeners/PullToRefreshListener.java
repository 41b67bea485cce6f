/*
 * Handles a pull-to-refresh by hiding the spinner, showing the loading overlay, disabling further
 * pulls and re-running authentication in refresh mode.
 */
package org.beltavex.onlineprep.companionapp.listeners;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.beltavex.onlineprep.companionapp.MainActivity;

public class PullToRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private MainActivity mActivity;

    public PullToRefreshListener(MainActivity currentActivity) {
        mActivity = currentActivity;
    }

    @Override
    public void onRefresh() {
        // Pulls are re-enabled later by the web view client after the next page finishes loading.
        mActivity.refreshLayout.setRefreshing(false);
        mActivity.handleOverlay(View.VISIBLE);
        // disable the swipe to refresh action
        mActivity.refreshLayout.setEnabled(false);
        // re-run the authentication
        mActivity.Authenticate(true);
    }
}
