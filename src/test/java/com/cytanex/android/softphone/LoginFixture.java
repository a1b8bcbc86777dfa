package com.cytanex.android.softphone;

import static com.cytanex.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.json.ELoginEnv;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/** The phone before a login test (the intro and terms behind us), and a logout with a new process after it. */
final class LoginFixture {

    private LoginFixture() {
    }

    /** At start the phone creates Firebase's provider; the intro and terms are behind us. */
    static void phone() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cytanex.firebaseinitprovider");
        PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
        PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
    }

    /** Until no AsyncTask (the app's server commands) is running. */
    static void waitForTasks() {
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    static void logout() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        LoginHelper.getInstance().logoutUser();
        // A task still sending hands its result to this test's main looper, not to the next test's set-up.
        waitForTasks();
        LoginHelper.getInstance().getLoginInput().setLoginEnv(ELoginEnv.PROD);
        LoginHelper.getInstance().setPushAppLoginEnv(ELoginEnv.PROD);
        coldStart();
        LifeCycleHelper.getInstance().setIntentGotoChatNumber(null);
        LifeCycleHelper.getInstance().setIntentCallNumber(null);
        PreferenceHelper.getInstance().clearPrefs();
        FirebaseApp.clearInstancesForTest();
    }

    /** A new process: LoginHelper is built again from the files it saved. */
    static void coldStart() throws Exception {
        Field instance = LoginHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
