/*
 * First onboarding page: inflates its layout by name and makes the skip link end onboarding early.
 * The click marks first launch as done and terms as accepted in preferences, then starts
 * LoginActivity from the application context. It then finishes the parent activity, or the host
 * activity when no parent was passed in.
 */
package com.cytanex.android.softphone.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.LoginActivity;

public class OnboardingFirst extends Fragment {
    public static final String TAG = "OnboardingFirst";
    /**
     * Null under the no-argument constructor until the skip click fills it from getActivity.
     */
    private FragmentActivity mParentActivity;

    public OnboardingFirst(FragmentActivity onboardingActivity) {
        mParentActivity = onboardingActivity;
    }

    public OnboardingFirst() {
    }

    private View thisView;
    private TextView mSkipTextView;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returns no view when there is no container to attach to.
        if (container == null) {
            return null;
        }

        thisView = inflater.inflate(getID("layout", "onboarding_first"), container, false);
        mSkipTextView = (TextView) thisView.findViewById(R.id.skip_intro);
        mSkipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
                PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
                Intent loginIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                // The application context is not an activity, so the new-task flag is needed to
                // start LoginActivity from it.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginIntent);
                // Fallback for the no-argument constructor; if the fragment is detached,
                // getActivity gives null and finish throws.
                if (mParentActivity == null) {
                    mParentActivity = getActivity();
                }
                mParentActivity.finish();
            }
        });

        return thisView;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "CallLog onResume");
        super.onResume();

    }


    /**
     * Resolves a string resource by name; an id of 0 means no match, which is logged and answered
     * with "Not found". Needs the fragment attached.
     */
    public String getString(String name) {
        int id = getResources().getIdentifier(name, "string", getActivity().getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        } else {
            return getResources().getString(id);
        }
    }

    /**
     * Returns 0 when no resource of that type and name exists in the host's package.
     */
    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getActivity().getPackageName());
    }
}
