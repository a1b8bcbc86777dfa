package com.cytanex.android.util.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import com.cytanex.android.helpers.BadLoginException;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.softphone.NGMainTabActivity;

import java.util.ArrayList;
import java.util.Random;

/**
 * Logs in off the main thread. On success it also does the post-login setup and opens
 * NGMainTabActivity itself from the background thread.
 */
public class LoginTask extends AsyncTask<String, Integer, LoginTask.Result > {

    private LoginCallback<Boolean> mCallback;
    private String mCommandKey;
    
    LoginTask(LoginCallback<Boolean > callback) {
        setCallback(callback);
    }

    private void setCommandKey(String commandKey) {

        mCommandKey = commandKey;
    }
    
    void setCallback(LoginCallback<Boolean> callback) {

        mCallback = callback;
    }

    /**
     * Runs on the main thread before doInBackground. Only a connected Wi-Fi or mobile network
     * counts as ready, and with a null callback no check is made.
     */
    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnected()
                || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && 
                    networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {

                // Cancel the current command, because the connectivity is not ready
                mCallback.updateFromLogin(null);
                // After this cancel, updateFromLogin(null) is the only report: onCancelled is
                // empty, so finishLogin is not called.
                cancel(true);
            }
        }
    }

    @Override
    protected LoginTask.Result doInBackground(String... urls) {

        if(Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        new ArrayList< >();
        // At this point we can check if the command was cancelled, future thought
        if (!isCancelled() && urls != null && urls.length > 0) {
            // If the user is already logged in, no request is sent, yet the result is still TRUE.
            if( LoginHelper.getInstance().getResultLogin() != LoginHelper.ELoginState.LOGGED_IN) {
                boolean l_bLoginSuccess = false;
                try {
                    l_bLoginSuccess = LoginHelper.getInstance().sendLoginUCaaS();
                    if (l_bLoginSuccess) {
                        // The state is set to LOGGED_IN before the REST and SIP steps. If one of
                        // those throws, the generic catch logs the user out again and reports
                        // the exception.
                        LoginHelper.getInstance().setResultLoginLOGGED_IN();
                        RESTFulHelper.getInstance().loadCompanyDirectory();
                        //Serializes the AS+ data
                        RESTFulHelper.getInstance().serializeASPlusData();

                        PreferenceHelper.getInstance().setPref("isForceLoggedOut", false); //Login success

                        SIPHelper.getInstance().setSIPPreferences(LoginHelper.getInstance().getLoginDatas());
                        SIPHelper.getInstance().registerPushApp();

                        LifeCycleHelper.getInstance().startTimerTestConnection();

                        // Launch the main tab activity
                        Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("FIRST_LOGIN", true);
                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                    }
                }
                catch ( BadLoginException e){
                    // Rejected credentials log the user out and reopen LoginActivity. The task
                    // returns FALSE.
                    LoginHelper.getInstance().logoutUser();
                    Intent intent = new Intent( LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                    return new Result(Boolean.FALSE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if (l_bLoginSuccess) {
                        LoginHelper.getInstance().logoutUser();
                    }
                    return new Result(e);
                }
                if (!l_bLoginSuccess) {
                    return new Result(Boolean.FALSE);
                }
            }
        }
        // This is TRUE when login succeeded or the user was already logged in.
        return new Result(Boolean.TRUE);
    }

    
    private int generateRandomId() {
        int randomId = -1;
        
        do {
            randomId = new Random().nextInt( 100000);
        } while (randomId == -1); // Probably can be improved, but simplicity is better
        
        return randomId;
    }

    
    //Updates the UI
    @Override
    protected void onPostExecute(LoginTask.Result result) {
        // Nothing is reported for a null result or a detached host. Otherwise finishLogin always
        // follows.
        if (result != null && mCallback != null) {
            if (result.mException != null) {
              mCallback.updateFromLogin(Boolean.FALSE);
            } else if (result.mResult != null) {
              mCallback.updateFromLogin(result.mResult);
            }
            mCallback.finishLogin();
        }
    }
    
    @Override
    protected void onCancelled(LoginTask.Result result) {}
    
    class Result {
    	
        public Boolean mResult;
        public Exception mException;
        
        public Result(Boolean state) {
            mResult = state;
        }
        
        public Result(Exception exception) {
            mException = exception;
        }
    }


}
