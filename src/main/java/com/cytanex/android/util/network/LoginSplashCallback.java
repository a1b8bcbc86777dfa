package com.cytanex.android.util.network;

import android.net.NetworkInfo;

/**
 * Implemented by the host of LoginSplashFragment. LoginSplashTask calls updateFromLogin and then
 * finishLogin, both on the main thread. finishLogin runs even when updateFromLogin was skipped.
 */
public interface LoginSplashCallback<T> {
	
     /**
       * Indicates that the login progressed
		 *
       * @param progressCode must be one of the Progress constant
       * @param commandId identifier of the command
       */
    void onProgressUpdate(int progressCode, int commandId);

    /**
       * This method will be called when the login finishes, it will be called from
       * both success and fail login
       */
    void finishLogin();

    /**
       * Gets the currently active network
       * This will be invoked from the task to check the connectivity
       */
    NetworkInfo getActiveNetworkInfo();

    /**
       * Updates the status of the login
       *
       * @param result indicates result of the login
       *               uses the constant defined in LoginHelper
       */
    void updateFromLogin(T result);

    /**
     * Values for progressCode. ERROR is the only negative code, and the success stages rise from 0
     * to 3 in the order a connection advances.
     */
    interface Progress {
        /**
         * Signifies an error with the connection
         */
        int ERROR = -1;

        /**
         * Defines the success state of the connection, no data processing yet
         */
        int CONNECT_SUCCESS = 0;

        /**
         * Defines the success state of the connection, and data input stream in place
         */
        int GET_INPUT_STREAM_SUCCESS = 1;

        /**
         * Signifies that data are in process
         */
        int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;

        /**
         * Defines the success state of all the data processing
         */
        int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }
}
