package com.cytanex.android.util.network;

import android.net.NetworkInfo;

/**
 * T is Boolean in LoadContactsTask.
 */
public interface LoadContactsCallback<T> {

    /**
     *  Called by the task to check whether the device has a network connection.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Reports the outcome of the contacts load under commandKey; null when offline.
     */
    void updateFromContacts(String commandKey, T result);

    /**
     * Indicates that onPostExecute() has fully completed.
     */
    void finishContacts();
}
