package com.cytanex.android.softphone;

import static com.cytanex.Waits.nextStarted;
import static com.cytanex.Waits.opens;
import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.json.ELoginEnv;
import com.cytanex.android.softphone.onboarding.OnboardingMain;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.stubs.StandInsProcess;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * From the login screens to the main screen against the stand-in servers (stubs/server/seed.json):
 * Google sign-in (the host hands the sign-in result to onActivityResult), user name + password,
 * the post-login permission prompt and first-login onboarding, a start with a cached login, and
 * logout. Residential carol signs in with Google, Centrex ada as "101@15145550600", UCaaS jane with
 * her e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginFlowTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void phone() {
        LoginFixture.phone();
    }

    @After
    public void logout() throws Exception {
        LoginFixture.logout();
    }

    private static void coldStart() throws Exception {
        LoginFixture.coldStart();
    }

    private static ShadowActivity.PermissionsRequest permissionPrompt(Activity activity) {
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static String toast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** What Google's sign-in screen hands back: the account with an id token naming the e-mail. */
    private static Intent googleResult(String email) throws Exception {
        String claims = Base64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"eyJhbGciOiJub25lIn0." + claims + ".x\",\"email\":\""
                + email + "\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}");
        return new Intent().putExtra("googleSignInAccount", account);
    }

    private static void assertMainScreen(NGMainTabActivity main) {
        assertTrue(main.getIntent().getBooleanExtra("FIRST_LOGIN", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_toolbar).getVisibility());
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
    }

    @Test
    public void googleSignInFirstLoginGoesThroughOnboardingToTheMainScreen() throws Exception {
        PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // SignInButton hands on the taps of the button inside it.
        ((android.view.ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(signIn);

        // Google's screen reports a failure: its error is shown, nothing is sent.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        assertEquals("Error while Google signin", toast());

        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, googleResult("carol@gmail.example"));
        ShadowActivity.PermissionsRequest asked = permissionPrompt(login);
        assertEquals(1, asked.requestCode);
        assertEquals("15145550642@7002", PreferenceHelper.getInstance().getStringPreference("vmid", null));
        login.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // First login: the onboarding timeline, whose dial-pad button leads to the cell number screen.
        OnboardingMain onboarding = opens(OnboardingMain.class);
        Fragment timeline = onboarding.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, ((androidx.fragment.app.ListFragment) timeline).getListView().getAdapter().getCount());
        timeline.getView().findViewById(R.id.goDialPadButton).performClick();
        OPNOnboardingActivity opn = opens(OPNOnboardingActivity.class);
        // Google sign-in stores no user name; Skip still opens the main screen.
        opn.findViewById(R.id.buttonSkipOPN).performClick();
        assertMainScreen(opens(NGMainTabActivity.class));
    }

    @Test
    public void cellNumberIsCheckedThenCalledOrPutOff() throws Exception {
        PreferenceHelper.getInstance().setPref("username", "15145550642");
        OPNOnboardingActivity opn = Robolectric.buildActivity(OPNOnboardingActivity.class).setup().get();
        EditText cell = opn.findViewById(R.id.cellEditText);
        cell.setText("514555");
        opn.findViewById(R.id.buttonDoneOPN).performClick();
        assertEquals(opn.getString(R.string.opn_incorrect_number_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        cell.setText("5145559642");
        opn.findViewById(R.id.buttonDoneOPN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog call = (AlertDialog) ((DialogFragment) opn.getSupportFragmentManager().findFragmentByTag("CALLOPN")).getDialog();
        call.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog later = (AlertDialog) ((DialogFragment) opn.getSupportFragmentManager().findFragmentByTag("TRYLATEROPN")).getDialog();
        later.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertMainScreen(opens(NGMainTabActivity.class));
        assertTrue(opn.isFinishing());

        // "Call me", in the dialog the screen's recreation (a rotation) brought back: the call's code is
        // asked for; "Try later" leaves the number unvalidated and offers to go on.
        ActivityController<OPNOnboardingActivity> screen = Robolectric.buildActivity(OPNOnboardingActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.cellEditText)).setText("5145559642");
        screen.get().findViewById(R.id.buttonDoneOPN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OPNOnboardingActivity again = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        call = (AlertDialog) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("CALLOPN")).getDialog();
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog code = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.opn_enter_code), shadowOf(code).getMessage().toString());
        code.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        later = (AlertDialog) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("TRYLATEROPN")).getDialog();
        later.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertMainScreen(opens(NGMainTabActivity.class));
        assertEquals(1, RESTFulHelper.getInstance().getUnvalidatedOPNS().size());
        RESTFulHelper.getInstance().getUnvalidatedOPNS().clear();
    }

    @Test
    public void userAndPasswordLogInAndAWrongPasswordShowsTheBadLoginMessage() throws Exception {
        PreferenceHelper.getInstance().setPref("PERMISSION_APPVERSION_LAST_ASKED", LifeCycleHelper.getInstance().getAppVersionName());
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        EditText user = login.findViewById(R.id.login_usertxt), password = login.findViewById(R.id.login_passtxt);
        user.setText("101@15145550600");
        password.setText("wrong");
        ShadowToast.reset();
        login.findViewById(R.id.login_loginbtn).performClick();
        assertEquals(login.getString(R.string.error_badlogin), toast());

        password.setText("ada-pass");
        login.findViewById(R.id.login_loginbtn).performClick();
        assertMainScreen(opens(NGMainTabActivity.class));
        assertTrue(RESTFulHelper.getInstance().isCentrexLogin());
        assertEquals("101@7001", PreferenceHelper.getInstance().getStringPreference("vmid", null));
        assertTrue(login.isFinishing());
    }

    /** A phone with a cell line (and the permissions to use it); a dial link arrives. */
    private static Intent dialLinkOnAPhoneWithACell() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5145550611"));
    }

    /** The "not logged in" popup names the link's number; its cell button dials it. */
    private static void cellDialsTheLink() {
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(popup).getMessage().toString().contains("5145550611"));
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent cell = nextStarted();
        assertEquals(Intent.ACTION_CALL, cell.getAction());
        assertEquals("tel:5145550611", cell.getData().toString());
    }

    @Test
    public void storedCredentialsLogInByThemselvesUnlessLoggedOutWhenADialLinkOffersTheCell() throws Exception {
        PreferenceHelper.getInstance().setPref("PERMISSION_APPVERSION_LAST_ASKED", LifeCycleHelper.getInstance().getAppVersionName());
        PreferenceHelper.getInstance().setPref("username", "jane.doe@northwind.example");
        PreferenceHelper.getInstance().setPref("password", "Jane#2026");
        // Logged out, a dial link arrives: not logged in, the cell can dial it.
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class, dialLinkOnAPhoneWithACell()).setup().get();
        cellDialsTheLink();
        assertFalse(login.isFinishing());

        PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
        Robolectric.buildActivity(LoginEmailActivity.class).setup();
        assertMainScreen(opens(NGMainTabActivity.class));
        assertTrue(UCaaSHelper.getInstance().isLoggedInUCaaS());
    }

    @Test
    public void aDialLinkWhenLoggedOutOffersTheCellAndForgotPasswordOpensTheSupportPopup() throws Exception {
        Robolectric.buildActivity(SplashActivity.class, dialLinkOnAPhoneWithACell()).setup();
        LoginActivity login = opens(LoginActivity.class);
        cellDialsTheLink();

        ShadowWindowManagerImpl windows = Shadow.extract(login.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        login.findViewById(R.id.login_forgotpassword).performClick();
        assertNotNull(windows.getViews().get(before).findViewById(R.id.desc1));
    }

    @Test
    public void forgotPasswordPopupAndFiveTapEnvironmentSwitch() throws Exception {
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        ShadowWindowManagerImpl windows = Shadow.extract(login.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        login.findViewById(R.id.login_forgotpassword).performClick();
        assertEquals(before + 1, windows.getViews().size());
        View popup = windows.getViews().get(before);
        assertNotNull(popup.findViewById(R.id.desc1));
        popup.findViewById(R.id.migrateButton).performClick();
        assertEquals(before, windows.getViews().size());

        View logo = login.findViewById(R.id.welcome_cytanex_logo);
        for (int i = 0; i < 5; i++) logo.performClick();
        LoginEnvDialog env = (LoginEnvDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) env.findViewById(R.id.radioPushappProd)).isChecked());
        ((RadioButton) env.findViewById(R.id.radioPushappDev)).setChecked(true);
        ((RadioButton) env.findViewById(R.id.radioAsStage)).setChecked(true);
        env.findViewById(R.id.okText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ELoginEnv.DEV, LoginHelper.getInstance().getPushAppLoginEnv());
        TextView banner = login.findViewById(R.id.textView_envs);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("PushApp: dev/ As+: stage", banner.getText().toString());
        coldStart();
        assertEquals(ELoginEnv.STAGE, LoginHelper.getInstance().getLoginInput().getLoginEnv());
    }

    /** The files a login leaves behind (loginInput.ser, loginDatas.ser), then a new process. */
    private static void cachedLogin(String user, String password) throws Exception {
        LoginHelper.getInstance().getLoginInput().setUserID(user);
        LoginHelper.getInstance().getLoginInput().setPassword(password);
        LoginHelper.getInstance().serializeLoginInput();
        assertTrue(LoginHelper.getInstance().sendLoginUCaaS());
        coldStart();
    }

    @Test
    public void startWithACachedLoginOpensTheMainScreenAndTheChatALinkNames() throws Exception {
        cachedLogin("15145550642", "carol-pass");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bbtel:gotoChatNumberc3"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        NGMainTabActivity main = opens(NGMainTabActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_toolbar).getVisibility());
        Intent chat = nextStarted();
        assertEquals("c3", chat.getStringExtra("ConversationID"));
    }

    @Test
    public void logoutGoesBackToTheLoginScreenAndTheNextStartStaysThere() throws Exception {
        cachedLogin("101@15145550600", "ada-pass");
        Robolectric.buildActivity(SplashActivity.class).setup();
        opens(NGMainTabActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layoutLogOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        opens(LoginActivity.class);
        assertEquals(null, PreferenceHelper.getInstance().getStringPreference("password", null));
        assertFalse(LoginHelper.getInstance().getLoginInput().isReadyToLoggedIn());

        coldStart();
        Robolectric.buildActivity(SplashActivity.class).setup();
        opens(LoginActivity.class);
    }
}
