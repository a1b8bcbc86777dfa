package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Headless fragment, added by tag with no view, that runs a LoginTask. The host activity must
 * implement LoginCallback<Boolean>.
 */
public class LoginFragment extends Fragment {

    public static final String TAG = "LoginFragment";
    private LoginTask loginTask;
    private LoginCallback<Boolean> mCallback;
    private String mCommandKey;
    private String[] mCommandToExecuteArray;


    public static LoginFragment getInstance(FragmentManager fragmentManager, String commandKey, String[] commandsToExecuteArray) {
        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        // commitAllowingStateLoss lets the add go through even after the host has saved its state.
        // In that case the fragment may not come back when the state is restored.
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate, so mCallback is already set when startCommands builds the
        // task.
        super.onCreate(savedInstanceState);
        // On Fragment creation, start the commands
        startCommands();
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement LoginCallback.
        mCallback = (LoginCallback< Boolean >) context;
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

    public void startCommands() {
        // The previous task is cancelled first, so this fragment tracks only one task at a time.
        cancelCommands();
        
        loginTask = new LoginTask(mCallback);

        loginTask.execute(mCommandToExecuteArray);
    }

    public void cancelCommands() {
        if (loginTask != null) {
            loginTask.cancel(true);
        }
    }
}
