package com.cytanex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import com.cytanex.android.helpers.PushAppHelper;

import java.util.ArrayList;

/**
 * Sends each command given to execute() to the push server off the main thread, one connection
 * per command, and reports the replies back under the command key. Like any AsyncTask, an
 * instance can be executed only once.
 */
public class ExecuteCommandsTask extends AsyncTask<String, Integer, ExecuteCommandsTask.Result> {

    private CommandsCallback<ArrayList<String>> mCallback;
    private String mCommandKey;
    private boolean mForceToProd = false;

    public ExecuteCommandsTask(String commandKey, CommandsCallback<ArrayList<String>> callback) {
        setCallback(callback);
        setCommandKey(commandKey);
    }

    private void setCommandKey(String commandKey) {
        this.mCommandKey = commandKey;
    }

    void setCallback(CommandsCallback<ArrayList<String>> callback) {
        this.mCallback = callback;
    }

    /**
     * Sends to the PROD push server whatever the environment.
     */
    public void setForceToProd(boolean forceToProd) {
        this.mForceToProd = forceToProd;
    }

    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            // A missing network, a disconnected one, or one that is neither Wi-Fi nor mobile
            // counts as offline.
            if (networkInfo == null ||
                    !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                mCallback.updateFromCommands(mCommandKey, null);
                cancel(true);
            }
        }
    }

    @Override
    protected Result doInBackground(String... commands) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        ArrayList<String> replies = new ArrayList<String>();
        try {
            for (String command : commands) {
                if (isCancelled()) break;
                if (mForceToProd) {
                    replies.add(PushAppHelper.getInstance().sendToServerSSL("host-prod.example", PushAppHelper.pushAppServerPortSSL, command));
                } else {
                    replies.add(PushAppHelper.getInstance().sendToServer(command));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result(e);
        }
        return new Result(replies);
    }

    /* Reports the replies to the callback and signals that the commands have finished.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromCommands(mCommandKey, null);
            } else if (result.mResultValue != null) {
                mCallback.updateFromCommands(mCommandKey, result.mResultValue);
            }
            mCallback.finishCommands();
        }
    }

    class Result {
        public ArrayList<String> mResultValue;
        public Exception mException;
        public Result(ArrayList<String> resultValue) {
            this.mResultValue = resultValue;
        }
        public Result(Exception exception) {
            mException = exception;
        }
    }
}
