package com.cytanex.android.util.network;

import android.net.NetworkInfo;

/**
 * T and U are Boolean and Integer in the loader. When offline, T arrives null, U arrives 0, and
 * finishLoadingMessages is not called.
 */
public interface LoadMessagesCallback<T,U> {
    /**
     * Progress codes reported through onProgressUpdate().
     */
    interface Progress {
        int ERROR = -1;
        int CONNECT_SUCCESS = 0;
        int GET_INPUT_STREAM_SUCCESS = 1;
        int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }
    /**
     *  Called by the task to check whether the device has a network connection.
     */
    NetworkInfo getActiveNetworkInfo();
    /**
     * Reports whether previous messages were requested and how many of them were loaded.
     */
    void updateFromMessages(T isPrevMessages, U messagesLoadedCount);
    /**
     * Indicates that onPostExecute() has fully completed.
     */
    void finishLoadingMessages();
    /**
     *  Passes progress update information back to the implementer.
     */
    void onProgressUpdate(int progressCode, int percentComplete);
}
