/*
 * Hosts a fragment with no view that loads user properties as soon as it is created, optionally
 * for a given phone number. getInstance stores the number, which may be null, in the arguments and
 * adds the fragment by tag. onAttach takes the host as the callback when it implements
 * LoadUserPropertiesCallback. onCreate, which runs after it, reads the number and starts a
 * LoadUserPropertiesTask. onDestroy cancels the running task.
 */
package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class LoadUserPropertiesFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";
    private static final String COMMAND_PHONE_NUMBER = "COMMAND_PHONE_NUMBER";
    private LoadUserPropertiesTask commandsTask;
    private LoadUserPropertiesCallback mCallback;
    private String mPhoneNumber;

    // Public interface for the Fragment
    public static LoadUserPropertiesFragment getInstance(FragmentManager fragmentManager, String phoneNumber) {
        LoadUserPropertiesFragment fragment = new LoadUserPropertiesFragment();
        final Bundle args = new Bundle();
        args.putString(COMMAND_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    // Callback methods
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mPhoneNumber = args.getString(COMMAND_PHONE_NUMBER);
        startCommands();
        }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadUserPropertiesCallback) {
            mCallback = (LoadUserPropertiesCallback) context;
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
        // Cancelling first keeps one task per fragment, and a new task is built because an
        // AsyncTask instance can execute only once.
        cancelCommands();
        commandsTask = new LoadUserPropertiesTask(mCallback);
        // A null number is passed on as is. The task then loads without a registration number,
        // unless a UCaaS login is active.
        commandsTask.execute(mPhoneNumber);
    }

    public void cancelCommands() {
        if (commandsTask != null) {
            commandsTask.cancel(true);
        }
    }
}
