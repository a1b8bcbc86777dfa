package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The way from the launcher to the login screen, through the activities as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /** Waits (idling the main looper) for the next activity the app starts. */
    private static Intent nextStarted(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstRunShowsIntroPagerWhoseSkipLeadsToLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intro = nextStarted(5000);
        assertNotNull(intro);
        assertEquals(OnboardingActivity.class.getName(), intro.getComponent().getClassName());
        assertFalse(PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true));

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intro).setup().get();
        View skip = onboarding.findViewById(R.id.skip_intro);
        assertTrue(skip.performClick());
        Intent login = nextStarted(2000);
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
        assertNull(nextStarted(300));
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(-100);
        pager.endFakeDrag();
        assertEquals(LoginActivity.class.getName(), nextStarted(2000).getComponent().getClassName());
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false));
    }

    @Test
    public void termsNotAcceptedGoesThroughWelcomeToLogin() throws Exception {
        PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent welcome = nextStarted(2000);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        welcomeActivity.findViewById(R.id.accept).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(2000).getComponent().getClassName());
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false));
    }

    @Test
    public void notLoggedInShowsLoginScreen() throws Exception {
        PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
        PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent login = nextStarted(10000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(loginActivity.isFinishing());
        assertEquals(View.VISIBLE, loginActivity.findViewById(R.id.sign_in_button).getVisibility());
        // Both environments PROD: no environment banner.
        assertEquals(View.GONE, loginActivity.findViewById(R.id.textView_envs).getVisibility());
    }
}
