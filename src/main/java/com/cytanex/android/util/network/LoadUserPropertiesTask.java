/*
 * Loads user properties in the background through UserHelper and reports a success flag and the
 * phone number used. onPreExecute checks connectivity on the main thread; without a connected
 * Wi-Fi or mobile network it reports (null, null) and cancels the task. doInBackground chooses
 * among three loads, depending on the UCaaS login state and on whether a number was given.
 * onPostExecute then passes the flag and the number to the callback, and no separate finish call
 * follows.
 */
package com.cytanex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;

public class LoadUserPropertiesTask extends AsyncTask<String, Integer, LoadUserPropertiesTask.Result> {

    private LoadUserPropertiesCallback mCallback;
    private String mUserPhoneNumber;

    public LoadUserPropertiesTask(LoadUserPropertiesCallback callback) {
        setCallback(callback);
    }

    private void setCallback(LoadUserPropertiesCallback callback) {
        this.mCallback = callback;
    }
     private void setUserPhoneNumber(String userPhoneNumber) {
        this.mUserPhoneNumber=userPhoneNumber;
     }
    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            if (networkInfo == null ||
                    !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                mCallback.updateFromUserProperties(null, null);
                cancel(true);
            }
        }
    }

    @Override
    protected Result doInBackground(String... strings) {
        if (Debug.isDebuggerConnected()) Debug.waitForDebugger();
        Boolean success = false;
        String phoneNumberRegistration = null;
        // Cancellation or a missing argument leaves the result at (false, null).
        if (!isCancelled() && strings != null && strings.length > 0) {
            phoneNumberRegistration = strings[0];
            // A UCaaS login takes precedence: the given number is not used for the load, but it is
            // still returned and reported to the callback.
            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                success=UserHelper.getInstance().manageUCaaSUserProperties();
            } else if (phoneNumberRegistration != null) {
                    UserHelper.getInstance().manageUsersProperties(phoneNumberRegistration);
                    // This path reports success as soon as the call returns, without taking a
                    // value from the helper.
                    success = true;
            } else {
                // With no number and no UCaaS login, success is the helper's own return value.
                // Example: strings {null} outside UCaaS gives (the result of
                // manageUsersProperties(), null).
                success = UserHelper.getInstance().manageUsersProperties();
            }
        }
        return new Result(success, phoneNumberRegistration);
    }

    /* Reports the result to the callback.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromUserProperties(result.mBoolean, null);
            } else if (result.mBoolean != null) {
                // doInBackground always supplies a non-null Boolean, so results from that path
                // reach this branch.
                mCallback.updateFromUserProperties(result.mBoolean, result.mPhoneNumber);
            }
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }

    class Result {
        public Boolean mBoolean;
        public String mPhoneNumber;
        public Exception mException;
        public Result(Boolean resultBoolean, String phoneNumberRegistration) {
            this.mBoolean = resultBoolean;
            this.mPhoneNumber = phoneNumberRegistration;
        }
        public Result(Exception exception) {
            mException = exception;
        }
    }
}
