/*
 * Fetches chat messages for one conversation in the background and reports whether earlier
 * messages were requested and how many were loaded. onPreExecute checks connectivity on the main
 * thread; without a connected Wi-Fi or mobile network it reports (null, 0) and cancels.
 * doInBackground expects the conversation id and a boolean string. It asks ConversationHelper
 * either for previous messages, keeping their count, or for the current ones. onPostExecute passes
 * both values to the callback and then calls finishLoadingMessages.
 */
package com.cytanex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import com.cytanex.android.helpers.ConversationHelper;

import java.util.Random;

public class LoadMessagesTask extends AsyncTask<String, Integer, LoadMessagesTask.Result> {

    private LoadMessagesCallback<Boolean,Integer> mCallback;

    LoadMessagesTask(LoadMessagesCallback<Boolean, Integer> callback) {
        setCallback(callback);
    }

    void setCallback(LoadMessagesCallback<Boolean, Integer> callback) {
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            if (networkInfo == null ||
                    !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                mCallback.updateFromMessages(null,0);
                cancel(true);
            }
        }
    }

    @Override
    protected Result doInBackground(String... strings) {
        if (Debug.isDebuggerConnected()) Debug.waitForDebugger();
        // This default, false with a count of 0, is returned when the task was cancelled or got
        // fewer than two strings.
        Result result = new Result(false);
        if (!isCancelled() && strings != null && strings.length > 1) {
            String conversationID = strings[0];
            // parseBoolean gives true only for "true", ignoring case; any other text, null
            // included, gives false and loads the current messages.
            Boolean isPrevMessages = Boolean.parseBoolean(strings[1]);
            result = new Result(isPrevMessages);
            if (isPrevMessages) {
                result.mMessagesLoadedCount = ConversationHelper.getInstance().getServerPreviousChatMessages(conversationID);
            } else {
                // The count is not captured on this path, so it reports 0. Example: ("c1",
                // "false") yields (false, 0), while ("c1", "true") yields (true, n), where n is
                // what the helper returns.
                ConversationHelper.getInstance().getServerChatMessages(conversationID);
            }
        }
        return result;
    }

    private int generateRandomId() {
        final Random generator = new Random();
        // Don't allow an id of -1
        int transactionId = -1;
        while (transactionId == -1) {
            // Generate a random ID
            transactionId = generator.nextInt(100000);
        }
        return transactionId;
    }

    /* Reports the result to the callback and signals that loading has finished.
     */
    @Override
    protected void onPostExecute(Result result) {
        System.out.println("onPostExecute "+result+" callBack "+mCallback);
        if (result != null && mCallback != null) {
            mCallback.updateFromMessages(result.mIsPrevMessages, result.mMessagesLoadedCount);
            mCallback.finishLoadingMessages();
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }

    class Result {
        public int mMessagesLoadedCount = 0;
        public Exception mException;
        public boolean mIsPrevMessages;
        public Result(boolean isPrevMessagesLoaded) {
            this.mIsPrevMessages = isPrevMessagesLoaded;
        }
        public Result(Exception exception) {
            mException = exception;
        }
    }
}
