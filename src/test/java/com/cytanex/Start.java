package com.cytanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cytanex.android.services.FCMIDListenerService;
import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.softphone.LoginEmailActivity;
import com.cytanex.android.softphone.OPNOnboardingActivity;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.onboarding.OnboardingActivity;
import com.cytanex.android.softphone.onboarding.OnboardingMain;
import com.cytanex.stubs.StandInsProcess;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Starts the app as a phone would, with the stand-in servers running: SplashActivity under
 * Robolectric, then every activity the app starts. It taps on as a first-time user would (skip the
 * intro; given -Dstart.user and -Dstart.password: log in with them, grant the permissions, go
 * through the onboarding) and prints each screen shown with its visible texts.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.user=… -Dstart.password=…]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {

    @Test
    public void start() throws Exception {
        StandInsProcess.ensureRunning();
        // What the phone does at start: Firebase's provider sets FirebaseApp up from the app's strings.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cytanex.firebaseinitprovider");
        // The phone's identity (Robolectric's has none).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0c1d2e3f4a5b");
        String user = System.getProperty("start.user"), password = System.getProperty("start.password");
        Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (Activity next = shown; next != null; next = follow(shown)) {
            shown = next;
            print(shown);
            if (shown instanceof OnboardingActivity) {
                click(shown, R.id.skip_intro);
            } else if (shown instanceof LoginActivity && user != null) {
                click(shown, R.id.login_loginbtn);
            } else if (shown instanceof LoginEmailActivity && user != null) {
                ((EditText) shown.findViewById(R.id.login_usertxt)).setText(user);
                ((EditText) shown.findViewById(R.id.login_passtxt)).setText(password);
                click(shown, R.id.login_loginbtn);
                user = null;
            } else if (shown instanceof OnboardingMain) {
                click(shown, R.id.goDialPadButton);
            } else if (shown instanceof OPNOnboardingActivity) {
                click(shown, R.id.buttonSkipOPN);
            }
        }
        // Firebase hands the app its push token once it has one (here: after the screens above).
        Robolectric.buildService(FCMIDListenerService.class).create().get().onNewToken("start-token-" + System.currentTimeMillis());
        System.out.println("==> shown: " + shown.getClass().getSimpleName());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** Runs the looper until the app starts another activity (and shows it), or for 15 s of quiet. */
    private static Activity follow(Activity current) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                // The phone's permission prompt: the user allows all.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    return Robolectric.buildActivity(type, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    System.out.println("(not an activity of the app: " + intent + ")");
                }
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("--- " + activity.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n    ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
