package com.cytanex.android.softphone.onboarding;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * Third onboarding page. Its skip link ends onboarding the same way as on the first two pages.
 */
public class OnboardingWorkNetwork extends Fragment {
    private FragmentActivity mParentActivity;

    public OnboardingWorkNetwork(FragmentActivity onboardingActivity) {
        mParentActivity = onboardingActivity;
    }

    public OnboardingWorkNetwork() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View thisView = inflater.inflate(getID("layout", "onboarding_third"), container, false);
        TextView skipTextView = (TextView) thisView.findViewById(R.id.skip_intro);
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
                PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
                Intent loginIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginIntent);
                if (mParentActivity == null) {
                    mParentActivity = getActivity();
                }
                mParentActivity.finish();
            }
        });

        return thisView;
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getActivity().getPackageName());
    }
}
