/*
 * Loads channel properties for one conversation in the background and reports the conversation id
 * back through LoadConvPropertiesCallback. onPreExecute checks connectivity on the main thread;
 * without a connected Wi-Fi or mobile network it reports (null, null) and cancels the task.
 * doInBackground looks up the conversation through ChatModelHelper and, when it is a UIChannel,
 * asks it to load its channel properties. onPostExecute then passes the success flag and the id to
 * the callback, and no finish method is called afterwards.
 */
package com.cytanex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.softphone.chat.model.UIChannel;

public class LoadConvPropertiesTask extends AsyncTask<String, Integer, LoadConvPropertiesTask.Result> {

    private LoadConvPropertiesCallback mCallback;
    private String mUserPhoneNumber;

    public LoadConvPropertiesTask(LoadConvPropertiesCallback callback) {
        setCallback(callback);
    }

    private void setCallback(LoadConvPropertiesCallback callback) {
        this.mCallback = callback;
    }
     private void setUserPhoneNumber(String userPhoneNumber) {
        this.mUserPhoneNumber = userPhoneNumber;
    }
    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            if (networkInfo == null ||
                    !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                mCallback.updateFromConvProperties(null, null);
                cancel(true);
            }
        }
    }

    @Override
    protected Result doInBackground(String... strings) {
        if (Debug.isDebuggerConnected()) Debug.waitForDebugger();
        Boolean chatTaskResult = false;
        String convID = null;
        // After cancellation, with no argument, or with a null id, the result stays (false, null).
        if (!isCancelled() && strings != null && strings.length > 0) {
            convID = strings[0];
            if (convID != null) {
                if (ChatModelHelper.getInstance().getAUIConversation(convID) != null && ChatModelHelper.getInstance().getAUIConversation(convID) instanceof UIChannel)
                    ((UIChannel) ChatModelHelper.getInstance().getAUIConversation(convID)).loadChannelProperties();
                // Success is set for any non-null id, even one whose conversation is missing or is
                // not a channel; only the property load itself depends on the lookup. Example: the
                // id of a conversation that is not a UIChannel yields (true, id) and nothing is
                // loaded.
                chatTaskResult = true;
            }
        }
        return new Result(chatTaskResult, convID);
    }

    /* Reports the result to the callback.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromConvProperties(result.mBoolean, null);
            } else if (result.mBoolean != null) {
                // doInBackground always builds the result with a non-null Boolean, so results from
                // that path take this branch.
                mCallback.updateFromConvProperties(result.mBoolean, result.mConvID);
            }
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }

    class Result {
        public Boolean mBoolean;
        public String mConvID;
        public Exception mException;
        public Result(Boolean resultBoolean, String resultConvID) {
            this.mBoolean = resultBoolean;
            this.mConvID = resultConvID;
        }
        public Result(Exception exception) {
            mException = exception;
        }
    }
}
