package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cytanex.android.helpers.LifeCycleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The application object is handed to LifeCycleHelper and tracks activities through
 * MyLifecycleHandler: the current activity, foreground/background, and the login gate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SoftphoneApplicationTest {

    /** Any screen outside the pre-login set. */
    public static class SomeScreen extends Activity {
    }

    @Test
    public void activitiesAreTrackedAndGatedByLogin() {
        SoftphoneApplication app = LifeCycleHelper.getInstance().getAppContext();
        assertSame(RuntimeEnvironment.getApplication(), app);

        ActivityController<SomeScreen> controller = Robolectric.buildActivity(SomeScreen.class).setup();
        assertSame(controller.get(), app.getCurrentActivity());
        assertFalse(LifeCycleHelper.getInstance().isAppBackgroundState());

        // not logged in: the screen is closed and the start screen opened instead
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        controller.pause().stop();
        assertTrue(LifeCycleHelper.getInstance().isAppBackgroundState());
    }
}
