package com.cytanex.android.util.network;

import android.os.AsyncTask;
import android.os.Debug;

import com.cytanex.android.helpers.LoginHelper;

import java.util.Random;

/**
 * Runs LoginHelper.loginSplash off the main thread and hands the resulting state to the callback
 * on the main thread.
 */
public class LoginSplashTask extends AsyncTask<String, Integer, LoginSplashTask.Result > {

    private LoginSplashCallback< LoginHelper.ELoginState > mCallback;
    private String mCommandKey;
    
    LoginSplashTask(LoginSplashCallback< LoginHelper.ELoginState > callback) {
        setCallback(callback);
    }

    private void setCommandKey(String commandKey) {

        mCommandKey = commandKey;
    }
    
    void setCallback(LoginSplashCallback< LoginHelper.ELoginState > callback) {

        mCallback = callback;
    }

    @Override
    protected LoginSplashTask.Result doInBackground(String... urls) {

        if(Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        System.out.println("START OF LOGIN BG");
        // At this point we can check if the command was cancelled, future thought
        if (!isCancelled() && urls != null) {
            try {
                return new LoginSplashTask.Result( LoginHelper.getInstance().loginSplash() );
            } catch (Exception e) {
                // Any exception is wrapped in the result. onPostExecute then calls
                // updateFromLogin with NOT_LOGGED_IN and finishLogin.
                e.printStackTrace();
                return new LoginSplashTask.Result(e);
            }
        }
        return null;
    }

    
    /**
     * nextInt(100000) returns 0 to 99999 and never -1, so the loop body runs once.
     */
    private int generateRandomId() {
        int randomId = -1;
        
        do {
            randomId = new Random().nextInt( 100000);
        } while (randomId == -1); // Probably can be improved, but simplicity is better
        
        return randomId;
    }

    
    //Updates the UI
    @Override
    protected void onPostExecute(LoginSplashTask.Result result) {
        // Nothing is reported for a null result or a detached host. A Result with both fields null
        // still gets finishLogin.
        if (result != null && mCallback != null) {
            if (result.mException != null) {
              mCallback.updateFromLogin(LoginHelper.ELoginState.NOT_LOGGED_IN);
            } else if (result.mResult != null) {
              mCallback.updateFromLogin(result.mResult);
            }
            mCallback.finishLogin();
        }
    }
    
    //Executes from main thread, it's just the task definition setup
    @Override
    protected void onPreExecute() {}
    
    
    /**
     * A cancelled task never reaches onPostExecute, and this empty override reports nothing, not
     * even finishLogin.
     */
    @Override
    protected void onCancelled(LoginSplashTask.Result result) {}
    
    class Result {
        public LoginHelper.ELoginState mResult;
        public Exception mException;
        
        public Result(LoginHelper.ELoginState state) {
            mResult = state;
        }
        
        public Result(Exception exception) {
            mException = exception;
        }
    }


}
