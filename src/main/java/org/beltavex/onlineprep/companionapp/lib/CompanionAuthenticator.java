/*
 * Background task that checks the stored user session against a server URL and steers the activity
 * by the HTTP status. doInBackground posts the stored auth token and user id as a form body to
 * params[0]. It returns the status code, or 0 when the activity is gone or the request throws.
 * onPostExecute then reloads the page, opens the authorized start page, shows the login page or
 * shows an error page. The activity is held only weakly, so both steps return early once it has
 * been collected.
 */
package org.beltavex.onlineprep.companionapp.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.beltavex.onlineprep.companionapp.MainActivity;
import org.beltavex.onlineprep.companionapp.R;

public class CompanionAuthenticator extends AsyncTask<String, Void, Integer> {

    private WeakReference<MainActivity> mWeakActivity;
    /**
     * True for a refresh, so a 200 reloads the web view instead of calling authorizePage.
     */
    private boolean mRefreshing;

    public CompanionAuthenticator(MainActivity currentActivity, boolean isRefreshing) {
        mWeakActivity = new WeakReference<MainActivity>(currentActivity);
        mRefreshing = isRefreshing;
    }

    @Override
    protected Integer doInBackground(String... params) {
        int code = 0;
        MainActivity mActivity = mWeakActivity.get();
        if (mActivity == null) { return code;}

        Context mContext = mActivity.getApplicationContext();
        // Missing preferences read as empty strings, so an unknown user produces
        // user_auth_token=&user_id= rather than failing here.
        String data = "user_auth_token=" + mActivity.sharedPreferences.readPreference(mContext.getString(R.string.preference_user_auth_token)) +
                "&user_id=" + mActivity.sharedPreferences.readPreference(mContext.getString(R.string.preference_user_id));
        byte[] postData = data.getBytes(Charset.forName("UTF-8"));
        // Content-Length is the byte count of the UTF-8 body, which differs from data.length()
        // when it holds non-ASCII characters.
        int postDataLength = postData.length;

        try {
            URL url = new URL(params[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx status reaches onPostExecute and is handled by
            // the default case as a login.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);

            try {
                urlConnection.getOutputStream().write(postData);
                urlConnection.connect();
                code = urlConnection.getResponseCode();
            }
            finally {
                // Releases the connection whether the write, connect or status read succeeds or
                // throws.
                urlConnection.disconnect();
            }
        }
        catch (Exception e) {
            // Any failure leaves code at 0, which onPostExecute sends to the login page through
            // the default case.
            e.printStackTrace();
            mActivity.airbrakeLogger.comment = "Failed to authenticate user session";
            mActivity.airbrakeLogger.notify(e);
        }

        return code;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        MainActivity mActivity = mWeakActivity.get();
        if (mActivity == null) { return; }
        Context mContext = mActivity.getApplicationContext();
        // based on response code determine what to do next
        switch(result){
            // authenticated
            case 200:
                if (mRefreshing) {
                    // reload webpage
                    mActivity.myWebView.reload();
                } else {
                    // otherwise go start
                    mActivity.authorizePage();
                }
                break;
            // unauthenticated
            case 401:
                // clear session cookies
                CookieManager cookieManager = CookieManager.getInstance();
                // From Lollipop on, removeSessionCookies takes an optional callback; older
                // releases only offer the no-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeSessionCookies(null);
                } else {
                    cookieManager.removeSessionCookie();
                }


                // if expired session then display message
                String mAuthToken = mActivity.sharedPreferences.readPreference(mContext.getString(R.string.preference_user_auth_token));
                // A non-empty token means a session existed and has now expired, so the user is
                // logged out and told. A user with no stored token goes straight to the login page
                // without the logout or the notice.
                if (!mAuthToken.isEmpty()) {
                    // log the user out
                    mActivity.userDidLogOut();

                    // display toast notice
                    Toast message = Toast.makeText(mContext, mContext.getString(R.string.session_expired), Toast.LENGTH_LONG);
                    message.show();
                }

                mActivity.loginPage();
                break;
            // site is down
            case 503:
                mActivity.processErrorPage(mActivity.getApplicationContext().getString(R.string.offline_503_title),
                                           mActivity.getApplicationContext().getString(R.string.offline_503_message),
                                           R.drawable.icon_maintenance);
                break;
            // internal error
            case 500:
                mActivity.processErrorPage(mActivity.getApplicationContext().getString(R.string.offline_500_title),
                                           mActivity.getApplicationContext().getString(R.string.offline_500_message),
                                           R.drawable.icon_error);
                break;
            // page not found
            case 404:
                mActivity.processErrorPage(mActivity.getApplicationContext().getString(R.string.offline_404_title),
                                           mActivity.getApplicationContext().getString(R.string.offline_404_message),
                                           R.drawable.icon_not_found);
                break;
            default:
                // process redirects and any other http response codes
                // as a standard login to be sure nothing was missed
                mActivity.loginPage();
                break;
        }
    }
}
