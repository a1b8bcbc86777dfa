package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cytanex.android.helpers.LoginHelper;

/**
 * Headless fragment holding a LoginSplashTask. Unlike LoginFragment it starts nothing on creation:
 * the caller must call startLogin once the fragment is attached.
 */
public class LoginSplashFragment extends Fragment {

    /**
     * This holds the same value as LoginFragment.TAG, so a lookup by this tag can return either
     * fragment.
     */
    public static final String TAG = "LoginFragment";
    private LoginSplashTask loginTask;
    private LoginSplashCallback< LoginHelper.ELoginState > mCallback;

    private static final String USER_NAME = "USER_NAME";
    private static final String USER_PASSWORD = "USER_PASSWORD";

    public static LoginSplashFragment getInstance(FragmentManager fragmentManager) {
        LoginSplashFragment fragment = new LoginSplashFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement LoginSplashCallback.
        mCallback = (LoginSplashCallback<LoginHelper.ELoginState >) context;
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

    public void startLogin() {
        cancelCommands();
        
        // The task keeps the callback it gets here. If startLogin runs before onAttach or after
        // onDetach, that callback is null and the result is dropped.
        loginTask = new LoginSplashTask(mCallback);
        loginTask.execute();
    }

    public void cancelCommands() {
        if (loginTask != null) {
            loginTask.cancel(true);
        }
    }
}
