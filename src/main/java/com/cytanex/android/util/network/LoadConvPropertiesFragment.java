/*
 * Hosts a fragment with no view that loads the properties of one conversation as soon as it is
 * created. getInstance stores the conversation id in the arguments and adds the fragment by tag.
 * The framework then calls onAttach, which takes the host as the callback when it implements
 * LoadConvPropertiesCallback. After that it calls onCreate, which reads the id and starts a
 * LoadConvPropertiesTask. onDestroy cancels any running task.
 */
package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class LoadConvPropertiesFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";
    private static final String COMMAND_CONVID = "COMMAND_CONVID";
    private LoadConvPropertiesTask mConvPropertiesTask;
    private LoadConvPropertiesCallback mCallback;
    private String mConvID;

    // Public interface for the Fragment
    public static LoadConvPropertiesFragment getInstance(FragmentManager fragmentManager, String convID) {
        LoadConvPropertiesFragment fragment = new LoadConvPropertiesFragment();
        final Bundle args = new Bundle();
        args.putString(COMMAND_CONVID, convID);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the add go through even after the host's state has been
        // saved, but the transaction is then lost if that state is restored.
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    // Callback methods
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        mConvID = args.getString(COMMAND_CONVID);

        startCommands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadConvPropertiesCallback) {
            mCallback = (LoadConvPropertiesCallback) context;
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
        // Cancelling first keeps one task per fragment, and a fresh task is built because an
        // AsyncTask instance can be executed only once.
        cancelCommands();
        // The task keeps the callback reference it gets here, so nulling mCallback in onDetach
        // does not reach a task that is already running.
        mConvPropertiesTask = new LoadConvPropertiesTask(mCallback);
        mConvPropertiesTask.execute(mConvID);
    }

    public void cancelCommands() {
        if (mConvPropertiesTask != null) {
            mConvPropertiesTask.cancel(true);
        }
    }
}
