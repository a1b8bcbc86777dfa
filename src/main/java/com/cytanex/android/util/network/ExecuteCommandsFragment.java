package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Headless fragment that sends its push server commands as soon as it is created and reports the
 * replies to the host activity when it implements CommandsCallback.
 */
public class ExecuteCommandsFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";
    private static final String COMMAND_KEY = "CommandKey";
    private static final String COMMAND_VALUE = "CommandValue";
    private CommandsCallback<ArrayList<String>> mCallback;
    private ExecuteCommandsTask commandsTask;
    private String mCommandKey;
    private String[] mCommands;

    // Public interface for the Fragment
    public static ExecuteCommandsFragment getInstance(FragmentManager fragmentManager, String commandKey, String[] commands) {
        ExecuteCommandsFragment fragment = new ExecuteCommandsFragment();
        final Bundle args = new Bundle();
        args.putString(COMMAND_KEY, commandKey);
        args.putStringArray(COMMAND_VALUE, commands);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    // Callback methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept through the host's recreation (rotation), so the commands are not sent again and
        // their replies reach the new host.
        setRetainInstance(true);
        final Bundle args = getArguments();
        mCommandKey = args.getString(COMMAND_KEY);
        mCommands = args.getStringArray(COMMAND_VALUE);
        startCommands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CommandsCallback) {
            mCallback = (CommandsCallback<ArrayList<String>>) context;
        }
        if (commandsTask != null) {
            commandsTask.setCallback(mCallback);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        if (commandsTask != null) {
            commandsTask.setCallback(null);
        }
    }

    @Override
    public void onDestroy() {
        cancelCommands();
        super.onDestroy();
    }

    // Managing the task
    public void startCommands() {
        cancelCommands();
        commandsTask = new ExecuteCommandsTask(mCommandKey, mCallback);
        commandsTask.execute(mCommands);
    }

    public void cancelCommands() {
        if (commandsTask != null) {
            commandsTask.cancel(true);
        }
    }
}
