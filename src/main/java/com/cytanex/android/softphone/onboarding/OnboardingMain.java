package com.cytanex.android.softphone.onboarding;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.NGMainTabActivity;
import com.cytanex.android.softphone.OPNOnboardingActivity;
import com.cytanex.android.softphone.user.OPNUtils;

/**
 * Short onboarding of the first login: a timeline holding the onboarding card. Its dial-pad button
 * gets an arrow pointing at it; then a non-UCaaS user without an own phone number is asked for a
 * cell number, everyone else goes to the main tabs. The onboarding card goes on into the main
 * timeline (ADD_ONBOARDING_CARD). ONBOARDING_SHOWN is left false here: the main screen's tutorial
 * ends the onboarding.
 */
public class OnboardingMain extends AppCompatActivity {
    private ImageView mArrowImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(getID("layout", "onboarding_main"));
        // The main screen reports the tutorial time from here.
        LifeCycleHelper.getInstance().setTSFirstOnboarding(System.currentTimeMillis());

        mArrowImageView = findViewById(getID("id", "onboarding_arrow"));
        getSupportFragmentManager().beginTransaction()
                .replace(getID("id", "onboarding_container"), new OnBoardingTLActivity(this))
                .commit();
    }

    /**
     * Bounces the arrow over the dial-pad button three times, then leaves the onboarding.
     */
    public void launchArrowAnimation() {
        mArrowImageView.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setRepeatCount(5);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mArrowImageView.setVisibility(View.GONE);
                finishOnboarding();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mArrowImageView.startAnimation(animation);
    }

    private void finishOnboarding() {
        PreferenceHelper.getInstance().setPref("ADD_ONBOARDING_CARD", true);
        Intent intent;
        if (OPNUtils.isCellNumberAsked()) {
            intent = new Intent(getApplicationContext(), OPNOnboardingActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), NGMainTabActivity.class);
            intent.putExtra("FIRST_LOGIN", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
