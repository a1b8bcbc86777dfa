package com.cytanex.android.util.network;

import android.net.NetworkInfo;

/**
 * Implemented by the host activity. The fragment keeps it only when the attached context
 * implements this interface.
 */
public interface LoadUserPropertiesCallback {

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
     *  Called by the task to check whether the device has a network connection.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Reports the outcome of loading the user properties.
     *  Both values are null when there is no usable network connection.
     */
    void updateFromUserProperties(Boolean success, String phoneNumber);

    /**
     *  Passes progress update information back to the implementer.
     */
    void onProgressUpdate(int progressCode, int percentComplete);
}
