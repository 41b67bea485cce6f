/*
 * Takes a one-time snapshot of whether the device has a network that is connected or still
 * connecting, using the activity's connectivity service when the object is constructed.
 */
package org.beltavex.onlineprep.companionapp.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailability {

    private Activity mActivity;

    /**
     * Starts false and is set only during construction, so it does not track later network
     * changes.
     */
    public boolean isConnected;

    public NetworkAvailability(Activity activity){
        mActivity = activity;
        checkConnectivity();
    }

    private void checkConnectivity(){
        ConnectivityManager cm =
                (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, isConnected stays false.
        if(cm != null){
            NetworkInfo[] networks = cm.getAllNetworkInfo();
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (networks != null) {
                for (NetworkInfo network : networks) {
                    NetworkInfo.State currentState = network.getState();
                    // The OR keeps the flag true once any network matches, and a network that is
                    // still connecting counts as connected.
                    isConnected = isConnected || currentState == NetworkInfo.State.CONNECTED
                            || currentState == NetworkInfo.State.CONNECTING;
                }
            }
            // Fall back to the active network when the scan found no connection
            if (netInfo != null && !isConnected) {
                isConnected = netInfo.isConnectedOrConnecting();
            }
        }
    }


}
