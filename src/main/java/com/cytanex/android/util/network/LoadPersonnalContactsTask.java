/*
 * Loads the personal contacts in the background through ContactsHelper, using the callback itself
 * as the activity. It then reports through LoadPersonnalContactsCallback and calls
 * finishPersonnalContacts. Unlike the other loader tasks here, it does no connectivity check
 * before starting.
 */
package com.cytanex.android.util.network;

import android.os.AsyncTask;
import android.os.Debug;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.ContactsHelper;

public class LoadPersonnalContactsTask extends AsyncTask<String, Integer, LoadPersonnalContactsTask.Result> {

    private LoadPersonnalContactsCallback<Boolean> mCallback;

    public LoadPersonnalContactsTask(LoadPersonnalContactsCallback<Boolean> callback) {
        setCallback(callback);
    }

    void setCallback(LoadPersonnalContactsCallback<Boolean> callback) {
        this.mCallback = callback;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Result doInBackground(String... strings) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        // The load runs only when the callback is an AppCompatActivity; a null callback, or one of
        // any other type, skips it.
        if (!isCancelled() && mCallback instanceof AppCompatActivity) {
            ContactsHelper.getInstance().getPersonnalContacts((AppCompatActivity) mCallback);
        }
        // The result is true whether or not the load ran, so onPostExecute reports true and then
        // calls the finish method.
        return new Result(true);
    }

    /* Reports the result to the callback and signals that loading has finished.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromPersonnalContacts(null);
            } else if (result.mResultBoolean != null) {
                mCallback.updateFromPersonnalContacts(result.mResultBoolean);
            }
            mCallback.finishPersonnalContacts();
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
