package com.cytanex.android.util.network;

import android.net.NetworkInfo;

public interface LoginCallback<T> {

    /**
     * Progress codes reported through onProgressUpdate().
     */
   interface Progress {
     /**
      * ERROR is the only negative code. The others rise from 0 to 3 as a load advances.
      */
     int ERROR = -1;
     int CONNECT_SUCCESS = 0;
     int GET_INPUT_STREAM_SUCCESS = 1;
     int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
     int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }

    /**
     *  Called to check whether the device has a network connection.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Reports the outcome of the login.
     */
    void updateFromLogin(T result);

    /**
     *  Passes progress update information back to the implementer.
     */
    void onProgressUpdate(int progressCode, int percentComplete);

    /**
     * Counterpart of finishContacts and finishLoadingMessages in the other callbacks.
     */
    void finishLogin();
}
