/*
 * Hosts a fragment with no view that loads chat messages for a conversation through a
 * LoadMessagesTask and hands the outcome to the host activity. The two-argument getInstance stores
 * the conversation id, so onCreate starts loading at once with isPrevLoaded false. The
 * one-argument form stores no id, so nothing starts until the caller invokes startLoadMessages.
 * onAttach runs before onCreate and takes the host as the callback when it implements
 * LoadMessagesCallback; onDestroy cancels the running task.
 */
package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Implementation of headless Fragment that runs an AsyncTask to fetch data from the network.
 */
public class LoadMessagesFragment extends Fragment {
    /**
     * The other loader fragments in this package use the same tag string, so a lookup by this tag
     * alone does not tell which loader was found.
     */
    public static final String TAG = "ExecuteCommandsFragment";
    private static final String CONV_ID="CONV_ID";
    private static final String LAUNCH = "LAUNCH";
    private LoadMessagesTask commandsTask;
    private LoadMessagesCallback<Boolean,Integer> mCallback;
    private String mConversationID;

    // Public interface for the Fragment
    public static LoadMessagesFragment getInstance(FragmentManager fragmentManager) {
        System.out.println("LoadMessagesFragment getInstance");
        LoadMessagesFragment fragment = new LoadMessagesFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    public static LoadMessagesFragment getInstance(FragmentManager fragmentManager, String conversationID) {
        System.out.println("LoadMessagesFragment getInstance "+conversationID);
        LoadMessagesFragment fragment = new LoadMessagesFragment();
        final Bundle args = new Bundle();
        args.putString(CONV_ID, conversationID);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    // Callback methods
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        mConversationID = args.getString(CONV_ID);
        System.out.println("onCreate "+mConversationID);
        // false asks for the current messages rather than earlier ones. A null id, as left by the
        // one-argument getInstance, skips the automatic start.
        if (mConversationID != null) startLoadMessages(mConversationID,false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        System.out.println("onAttach fragment "+mCallback);
        if (context instanceof LoadMessagesCallback) {
            mCallback = (LoadMessagesCallback<Boolean,Integer>) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("onDetach fragment");
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        System.out.println("onDestroy fragment");
        cancelCommands();
        super.onDestroy();
    }

    // Managing the task
    public void startLoadMessages(String conversationID, Boolean isPrevLoaded) {
        // Only one task runs per fragment: the previous one is cancelled before a replacement is
        // built, since an AsyncTask instance can execute only once.
        cancelCommands();
        // The task keeps this callback reference for its whole run, whatever later happens to
        // mCallback.
        commandsTask = new LoadMessagesTask(mCallback);
        System.out.println("startLoadMessages for Conv " + conversationID + " isPrevMsgs ? " + isPrevLoaded+" callBAck "+mCallback);
        // The flag is sent as a string because the task takes String parameters, and the task
        // turns it back with Boolean.parseBoolean. isPrevLoaded must not be null, because toString
        // is called on it.
        commandsTask.execute(conversationID, isPrevLoaded.toString());
    }

    public void cancelCommands() {
        if (commandsTask != null) {
            System.out.println("cancelCommands");
            commandsTask.cancel(true);
        }
    }
}
