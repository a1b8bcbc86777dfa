package com.cytanex.android.util.network;

import android.net.NetworkInfo;

/**
 * T is ArrayList&lt;String&gt; in ExecuteCommandsTask: one reply per command sent, in order.
 */
public interface CommandsCallback<T> {

    /**
     *  Called by the task to check whether the device has a network connection.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Reports the replies of the commands run under commandKey; null when offline or on error.
     */
    void updateFromCommands(String commandKey, T result);

    /**
     *  Passes progress update information back to the implementer.
     */
    void onProgressUpdate(int progressCode, int percentComplete);

    /**
     * Indicates that onPostExecute() has fully completed.
     */
    void finishCommands();
}
