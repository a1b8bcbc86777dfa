/*
 * Runs a contacts load off the main thread for a callback, and tags every report with a command
 * key fixed at construction. onPreExecute checks connectivity on the main thread; with no
 * connected Wi-Fi or mobile network it reports a null result and cancels. Otherwise doInBackground
 * asks PushAppHelper for the contacts, and onPostExecute reports the outcome and then calls
 * finishContacts. AsyncTask sends a cancelled task to onCancelled instead of onPostExecute, so
 * finishContacts is not called on that path.
 */
package com.cytanex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import com.cytanex.android.helpers.PushAppHelper;

public class LoadContactsTask extends AsyncTask<String, Integer, LoadContactsTask.Result> {

    private LoadContactsCallback<Boolean> mCallback;
    private String mCommandKey;

    public LoadContactsTask(String commandKey, LoadContactsCallback<Boolean> callback) {
        setCallback(callback);
        setCommandKey(commandKey);
    }

    private void setCommandKey(String commandKey) {
        this.mCommandKey = commandKey;
    }

    void setCallback(LoadContactsCallback<Boolean> callback) {
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        // With no callback the connectivity check is skipped, and the task runs whatever the
        // network state.
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            if (networkInfo == null ||
                    !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                mCallback.updateFromContacts(mCommandKey, null);
                // Cancelling here sets isCancelled, which doInBackground checks before it calls
                // the helper.
                cancel(true);
            }
        }
    }

    @Override
    protected Result doInBackground(String... strings) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        if (!isCancelled()) {
            PushAppHelper.getInstance().getiTTContacts(null);
        }
        // The result is true whenever this method returns, whether or not the helper call ran.
        return new Result(true);
    }

    /* Reports the result to the callback and signals that loading has finished.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromContacts(mCommandKey, null);
            } else if (result.mResultBoolean != null) {
                mCallback.updateFromContacts(mCommandKey, result.mResultBoolean);
            }
            mCallback.finishContacts();
        }
    }

    @Override
    protected void onCancelled(Result result) {
        System.out.println("CANCELLED ????");
    }

    class Result {
        public Boolean mResultBoolean;
        public Exception mException;
        public Result(Boolean resultBoolean) {
            this.mResultBoolean = resultBoolean;
        }
        public Result(Exception exception) {
            mException = exception;
        }
    }
}
