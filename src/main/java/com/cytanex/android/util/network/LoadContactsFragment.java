package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Headless fragment that starts the contacts load as soon as it is created.
 */
public class LoadContactsFragment extends Fragment {
    /**
     * Same tag as the other loader fragments, so a lookup by this tag cannot tell them apart.
     */
    public static final String TAG = "ExecuteCommandsFragment";
    private static final String COMMAND_KEY = "CommandKey";
    private LoadContactsCallback<Boolean> mCallback;
    private LoadContactsTask commandsTask;
    private String mCommandKey;

    // Public interface for the Fragment
    public static LoadContactsFragment getInstance(FragmentManager fragmentManager, String commandKey) {
        LoadContactsFragment fragment = new LoadContactsFragment();
        final Bundle args = new Bundle();
        args.putString(COMMAND_KEY, commandKey);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    // Callback methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mCommandKey = args.getString(COMMAND_KEY);
        startCommands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadContactsCallback) {
            mCallback = (LoadContactsCallback<Boolean>) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        cancelCommands();
        super.onDestroy();
    }

    // Managing the task
    public void startCommands() {
        cancelCommands();
        commandsTask = new LoadContactsTask(mCommandKey, mCallback);
        commandsTask.execute();
    }

    public void cancelCommands() {
        if (commandsTask != null) {
            commandsTask.cancel(true);
        }
    }
}
