package com.cytanex.android.softphone;

import static com.cytanex.Waits.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cytanex.R;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.onboarding.OnboardingActivity;
import com.cytanex.android.softphone.onboarding.OnboardingMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The way from the launcher to the login screen, through the activities as the app starts them;
 * the intro and the first login's onboarding come back when recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void firstRunShowsIntroPagerWhoseSkipLeadsToLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intro = nextStarted();
        assertEquals(OnboardingActivity.class.getName(), intro.getComponent().getClassName());
        assertFalse(PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true));

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intro).setup().get();
        View skip = onboarding.findViewById(R.id.skip_intro);
        assertTrue(skip.performClick());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        assertFalse(PreferenceHelper.getInstance().getBooleanPreference("isFirstTimeAppLaunch", true));
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false));
    }

    @Test
    public void introLeavesForLoginOnlyWhenSwipedPastTheLastPage() throws Exception {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(-100);
        pager.endFakeDrag();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false));
    }

    @Test
    public void onboardingScreensStayWhenRecreated() throws Exception {
        // Turned (or brought back after the process was ended): its pages come back and skip still works.
        ActivityController<OnboardingActivity> intro = Robolectric.buildActivity(OnboardingActivity.class).setup();
        intro.recreate();
        ViewPager pager = intro.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pager.getChildAt(1).findViewById(R.id.skip_intro).performClick()); // the second page's
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(intro.get().isFinishing());

        // The first login's onboarding timeline too: its dial-pad button still gets the arrow.
        ActivityController<OnboardingMain> first = Robolectric.buildActivity(OnboardingMain.class).setup();
        first.recreate();
        first.get().findViewById(R.id.goDialPadButton).performClick();
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.onboarding_arrow).getVisibility());
    }

    @Test
    public void termsNotAcceptedGoesThroughWelcomeToLogin() throws Exception {
        PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent welcome = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        welcomeActivity.findViewById(R.id.accept).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false));
    }

    @Test
    public void notLoggedInShowsLoginScreen() throws Exception {
        PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
        PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(loginActivity.isFinishing());
        assertEquals(View.VISIBLE, loginActivity.findViewById(R.id.sign_in_button).getVisibility());
        // Both environments PROD: no environment banner.
        assertEquals(View.GONE, loginActivity.findViewById(R.id.textView_envs).getVisibility());
    }
}
