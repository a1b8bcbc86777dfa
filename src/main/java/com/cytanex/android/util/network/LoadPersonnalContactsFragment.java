/*
 * Hosts a fragment with no view that starts loading the user's personal contacts as soon as it is
 * created. getInstance adds it by tag with empty arguments. onAttach takes the host as the
 * callback when it implements LoadPersonnalContactsCallback. Because onAttach runs before
 * onCreate, the callback is in place when onCreate starts the task. onDestroy cancels the running
 * task.
 */
package com.cytanex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class LoadPersonnalContactsFragment extends Fragment {
        public static final String TAG = "ExecuteCommandsFragment";
        private LoadPersonnalContactsCallback<Boolean> mCallback;
        private LoadPersonnalContactsTask commandsTask;
        private static final String COMMAND_KEY = "CommandKey";
        private static final String COMMAND_VALUE = "CommandValue";

        // Public interface for the Fragment
        public static LoadPersonnalContactsFragment getInstance(FragmentManager fragmentManager) {
        LoadPersonnalContactsFragment fragment = new LoadPersonnalContactsFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
        }

        // Callback methods
        @Override
        public void onCreate(Bundle savedInstanceState){
                super.onCreate(savedInstanceState);
                startCommands();
                }

        @Override
        public void onAttach(Context context) {
                super.onAttach(context);
                if (context instanceof LoadPersonnalContactsCallback) {
                        mCallback = (LoadPersonnalContactsCallback<Boolean>) context;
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
                // Cancelling first keeps one task per fragment, and a fresh task is built because
                // an AsyncTask instance can be executed only once.
                cancelCommands();
                // The task also uses this callback as the activity the contacts are loaded
                // through. If the host does not implement the interface, the callback is null and
                // the task loads nothing.
                commandsTask = new LoadPersonnalContactsTask(mCallback);
                commandsTask.execute();
                }

        public void cancelCommands() {
                if (commandsTask != null) {
                        commandsTask.cancel(true);
                        }
                }
        }
