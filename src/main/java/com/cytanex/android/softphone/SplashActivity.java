/*
 * Decides where the app goes on each launch and holds the user there until that choice is made. On
 * every resume it does one of three things: it schedules onboarding after 1.5 s on a first launch,
 * sends the user to WelcomeActivity until the terms are accepted, or captures share and dial data
 * from the launch intent and runs the login on a background thread. The login result reaches
 * updateFromLogin, which opens onboarding, the in-call screen, a share target or the main tabs and
 * then finishes the splash. Login failures log the user out and open LoginActivity. Shared
 * attachments are first copied into the app's files directory through getFileName, getSourceSize
 * and copyToFile.
 */
package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.BadLoginException;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.chat.ShareWithContactsActivity;
import com.cytanex.android.softphone.chat.ShareWithConvActivity;
import com.cytanex.android.softphone.onboarding.OnboardingActivity;
import com.cytanex.android.softphone.onboarding.OnboardingMain;
import com.cytanex.android.util.network.LoginSplashCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Receives login results as LoginHelper.ELoginState values. finishLogin and onProgressUpdate are
 * empty, so the only result handling here is updateFromLogin, which onResume calls directly.
 */
public class SplashActivity extends AppCompatActivity implements LoginSplashCallback<LoginHelper.ELoginState> {
    private static String TAG = SplashActivity.class.getSimpleName();
    /**
     * Set to true by handleShareIntent for any ACTION_SEND intent that has a MIME type. Only
     * updateFromLogin sets it back to false, after it has handed the share on.
     */
    private boolean mLaunchedForShare;
    /**
     * MIME type of the current launch intent, overwritten on every handleShareIntent call. It may
     * be null. updateFromLogin uses its prefix ("text/", "image/" or anything else) to decide what
     * to forward.
     */
    private String mIntentType;
    /**
     * Built only when a stored Google ID token and a last signed-in account both exist. It is used
     * to refresh that token silently.
     */
    protected GoogleSignInClient mGoogleSignInClient;
    /**
     * Derived in updateFromLogin from the stored "username" preference by trimming '@' marks and
     * swapping the two halves around the first '@'.
     */
    protected String mFormattedUserName;
    /**
     * Non-null only between onResume scheduling the first-launch task and onPause cancelling it.
     * This stops onboarding from opening after the user has already left the splash.
     */
    private Timer mSplashTimer;

    public SplashActivity() {
    }

    protected void onStart() {
        super.onStart();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        System.out.println("Splash onCreate");
        // The NOTIF extra is read once and then removed, so later reads of the same intent object
        // treat it as an ordinary launch.
        boolean isNotification = this.getIntent().getBooleanExtra("NOTIF", false);
        this.getIntent().removeExtra("NOTIF");
        // A launch from a notification resets the add-phone-call flag, which updateFromLogin later
        // checks before opening the in-call screen. Any other launch resets the launched-for-call
        // flag instead.
        if (isNotification) {
            PhoneHelper.getInstance().setAddPhoneCall(false);
        } else {
            LifeCycleHelper.getInstance().setLaunchedForCall(false);
        }

        // Lets the splash window show on top of the lock screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout is looked up by name through getID. An unknown name resolves to 0.
        this.setContentView(this.getID("layout", "splash"));
        PushAppHelper.getInstance().startTimerSyncEpochTimeUTCGap();
        // Reports the launch together with the device id and the app version name.
        PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "launched Android " + LifeCycleHelper.getInstance().getAppVersionName());
    }

    /**
     * Replaces the stored intent so that the next onResume reads the new share data, data URI and
     * TAKECALL extra instead of the old ones. Android calls onNewIntent before onResume.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    /**
     * Marks the launch as a share when the intent is ACTION_SEND with a non-null type.
     */
    private void handleShareIntent() {
        System.out.println("Splash handleShareIntent");
        Intent intent = this.getIntent();
        String action = intent.getAction();
        this.mIntentType = intent.getType();
        // Every branch below sets the same flag. The text, image and other cases are told apart
        // later in updateFromLogin, using mIntentType.
        if (Intent.ACTION_SEND.equals(action) && this.mIntentType != null) {
            if ("text/plain".equals(this.mIntentType)) {
                this.mLaunchedForShare = true;
            } else if (this.mIntentType.startsWith("image/")) {
                this.mLaunchedForShare = true;
            } else {
                this.mLaunchedForShare = true;
            }
        }
    }

    /**
     * Turns the intent's data URI into either a chat target or a number to dial and stores it in
     * LifeCycleHelper. It then clears the URI.
     */
    private void setUpPhoneNumberFlag() {
        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        // A launch from the recent-apps list replays the old intent. Its URI is therefore ignored
        // and only the call number is reset.
        if (uri != null && (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            String detectedNumber = uri.getSchemeSpecificPart();
            Log.v(TAG, "flag: " + detectedNumber);
            if (detectedNumber != null && !detectedNumber.equals("nil")) {
                // A scheme-specific part of "gotoChatNumber555" stores "555" as the chat target.
                // Anything left after the prefix is taken as is.
                if (detectedNumber.startsWith("gotoChatNumber")) {
                    try {
                        LifeCycleHelper.getInstance().setIntentGotoChatNumber(detectedNumber.substring("gotoChatNumber".length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A leading "**" is dropped before formatting. For example, "**123" becomes
                    // "123", which then passes through prepareForCall and has its separators
                    // stripped.
                    if (detectedNumber.startsWith("**")) {
                        detectedNumber = detectedNumber.substring(2);
                    }

                    String formattedNumber = PhoneHelper.getInstance().prepareForCall(detectedNumber);
                    formattedNumber = PhoneNumberUtils.stripSeparators(formattedNumber);
                    Log.v(TAG, "Detected number in intent: " + detectedNumber);
                    LifeCycleHelper.getInstance().setIntentCallNumber(formattedNumber);
                }
            } else {
                // A missing part, or the literal "nil", resets only the chat target. The call
                // number is left unchanged.
                LifeCycleHelper.getInstance().setIntentGotoChatNumber(null);
                Log.v(TAG, "No number Detected in intent: " + detectedNumber);
            }
        } else {
            LifeCycleHelper.getInstance().setIntentCallNumber(null);
        }

        // The URI is cleared so a later resume with the same intent does not pick up the number or
        // chat target again.
        intent.setData(null);
    }

    protected void onPause() {
        // A cancelled Timer cannot be rescheduled, so the field is nulled and onResume creates a
        // fresh Timer on the next first-launch pass.
        if (this.mSplashTimer != null) {
            this.mSplashTimer.cancel();
            this.mSplashTimer = null;
        }
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        System.out.println("Splash onResume");
        // The preference defaults to true, so a device with no stored value is treated as a first
        // launch.
        if (PreferenceHelper.getInstance().getBooleanPreference("isFirstTimeAppLaunch", true)) {
            Timer timer = new Timer();
            this.mSplashTimer = timer;
            // TimerTask runs on the Timer's own thread. Setting ONBOARDING_SHOWN to false here is
            // what later makes updateFromLogin route a successful login to OnboardingMain.
            TimerTask task = new TimerTask() {
                public void run() {
                    PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", false);
                    Intent onboarding = new Intent(SplashActivity.this.getApplicationContext(), OnboardingActivity.class);
                    onboarding.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SplashActivity.this.startActivity(onboarding);
                    SplashActivity.this.finish();
                }
            };
            // Delay in milliseconds before onboarding opens. onPause cancels the task if the user
            // leaves before it fires.
            int SPLASH_TIME_OUT = 1500;
            timer.schedule(task, SPLASH_TIME_OUT);
        } else if (!PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false)) {
            this.startActivity(new Intent(this.getApplicationContext(), WelcomeActivity.class));
            this.finish();
        } else {
            // Share state and dial data must be captured before the login starts, because
            // updateFromLogin reads mLaunchedForShare and mIntentType as soon as the login
            // returns.
            this.handleShareIntent();
            this.setUpPhoneNumberFlag();
            // AsyncTask.execute runs the login on a background executor. updateFromLogin, and the
            // screens it starts, are therefore invoked from that thread on this path.
            AsyncTask.execute(new Runnable() {
                public void run() {
                    try {
                        // Without a stored Google ID token the plain splash login runs straight
                        // away and its state goes to updateFromLogin.
                        if (LoginHelper.getInstance().getLoginInput().getSignin2_id_token() == null) {
                            LoginHelper.ELoginState loginState = LoginHelper.getInstance().loginSplash();
                            SplashActivity.this.updateFromLogin(loginState);
                            return;
                        }

                        System.out.println(" getSignin2_id_token isn't null");
                        try {
                            // A stored token with no last signed-in Google account is treated as a
                            // sign-in failure in the else branch below.
                            if (GoogleSignIn.getLastSignedInAccount(SplashActivity.this) != null) {
                                GoogleSignInOptions gso = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
                                SplashActivity.this.mGoogleSignInClient = GoogleSignIn.getClient(SplashActivity.this, gso);
                                // silentSignIn can return a task that has already completed when
                                // the cached token is still valid. Otherwise the result arrives
                                // later through the listener.
                                final Task<GoogleSignInAccount> googleSignInAccountTask = SplashActivity.this.mGoogleSignInClient.silentSignIn();
                                if (googleSignInAccountTask != null) {
                                    System.out.println("googleSignInAccountTask isn't null");
                                    // isSuccessful is false both for a failed task and for one
                                    // that has not finished yet. Both cases go to the listener
                                    // branch.
                                    if (googleSignInAccountTask.isSuccessful()) {
                                        try {
                                            GoogleSignInAccount acct = googleSignInAccountTask.getResult(ApiException.class);
                                            System.out.println("Token is still valid");
                                            // The refreshed ID token is stored and serialized
                                            // before loginSplash runs, so that the login uses it.
                                            LoginHelper.getInstance().getLoginInput().setSignin2_id_token(acct.getIdToken());
                                            System.out.println("silentSignin Sucessfull");
                                            LoginHelper.getInstance().serializeLoginInput();
                                            LoginHelper.ELoginState loginState = LoginHelper.getInstance().loginSplash();
                                            SplashActivity.this.updateFromLogin(loginState);
                                        } catch (ApiException e) {
                                            // A failed Google result shows a toast, marks a forced
                                            // logout, logs the user out and opens LoginActivity
                                            // from the application context, which needs
                                            // FLAG_ACTIVITY_NEW_TASK.
                                            NotificationHelper.getInstance().toastNotify("Error while Google signin");
                                            e.printStackTrace();
                                            RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                                            LoginHelper.getInstance().logoutUser();
                                            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                                            SplashActivity.this.finish();
                                        }
                                    } else {
                                        // With no executor given, Google Play Services task
                                        // listeners run on the main thread. On this delayed path,
                                        // loginSplash and updateFromLogin are therefore called
                                        // from the main thread.
                                        googleSignInAccountTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                                            public void onComplete(Task<GoogleSignInAccount> task) {
                                                try {
                                                    // getResult(ApiException.class) rethrows a failure
                                                    // of that type as ApiException. Any other failure is
                                                    // handled by the general catch below, which ends in
                                                    // the same logout and login screen.
                                                    GoogleSignInAccount acct = googleSignInAccountTask.getResult(ApiException.class);
                                                    LoginHelper.getInstance().getLoginInput().setSignin2_id_token(acct.getIdToken());
                                                    System.out.println("silentSignin Sucessfull delayed");
                                                    LoginHelper.getInstance().serializeLoginInput();
                                                    LoginHelper.ELoginState loginState = LoginHelper.getInstance().loginSplash();
                                                    SplashActivity.this.updateFromLogin(loginState);
                                                } catch (ApiException e) {
                                                    NotificationHelper.getInstance().toastNotify("Error while Google signin");
                                                    e.printStackTrace();
                                                    LoginHelper.getInstance().logoutUser();
                                                    RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                                                    Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                                                    SplashActivity.this.finish();
                                                } catch (Exception e) {
                                                    LoginHelper.getInstance().logoutUser();
                                                    NotificationHelper.getInstance().toastNotify("Error while Google signin");
                                                    RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                                                    Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                                                    SplashActivity.this.finish();
                                                }

                                            }
                                        });
                                    }
                                } else {
                                    // A null task is handled like any other Google sign-in
                                    // failure.
                                    LoginHelper.getInstance().logoutUser();
                                    NotificationHelper.getInstance().toastNotify("Error while Google signin");
                                    RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                                    Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                                    SplashActivity.this.finish();
                                }
                            } else {
                                LoginHelper.getInstance().logoutUser();
                                NotificationHelper.getInstance().toastNotify("Error while Google signin");
                                RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                                Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                                SplashActivity.this.finish();
                            }
                        } catch (Exception e) {
                            LoginHelper.getInstance().logoutUser();
                            NotificationHelper.getInstance().toastNotify("Error while Google signin");
                            RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    } catch (MalformedURLException e) {
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
                        RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                        return;
                    } catch (UnsupportedEncodingException e) {
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
                        RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                        return;
                    } catch (IOException e) {
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
                        RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                        LoginHelper.getInstance().logoutUser();
                        Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                        SplashActivity.this.finish();
                        return;
                    } catch (BadLoginException e) {
                        LoginHelper.getInstance().logoutUser();
                        Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                        SplashActivity.this.finish();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoginHelper.getInstance().logoutUser();
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
                        RESTFulHelper.getInstance().setIsForceLoggedOut(true);
                        Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                        SplashActivity.this.finish();
                        return;
                    }

                }
            });
        }

    }

    /**
     * Looks up a string resource by name instead of by id. When no resource of that name exists it
     * returns the text "Not found" rather than throwing.
     */
    public String getString(String name) {
        int id = this.getResources().getIdentifier(name, "string", this.getPackageName());
        return id == 0 ? "Not found" : this.getResources().getString(id);
    }

    /**
     * Returns the resource id for the given type and name, or 0 when none exists.
     */
    public int getID(String type, String name) {
        return this.getResources().getIdentifier(name, type, this.getPackageName());
    }

    /**
     * Routes the user after a login, and every branch finishes the splash. LOGGED_IN and
     * LOGGED_IN_CACHE pick between onboarding, the in-call screen, a share target and the main
     * tabs in the same order. Any other state logs the user out.
     */
    public void updateFromLogin(LoginHelper.ELoginState loginState) {
        System.out.println("updateFromLogin " + loginState.name());
        String username = PreferenceHelper.getInstance().getStringPreference("username", null);
        if (username != null && username.startsWith("@") && username.length() > 1) {
            username = username.substring(1);
        }

        // "@@@" is tested before "@@" and "@", because a name ending in "@@@" also ends in both
        // shorter suffixes and would lose too few characters otherwise.
        if (username != null && username.endsWith("@@@") && username.length() > 1) {
            username = username.substring(0, username.length() - 3);
        } else if (username != null && username.endsWith("@@") && username.length() > 1) {
            username = username.substring(0, username.length() - 2);
        } else if (username != null && username.endsWith("@") && username.length() > 1) {
            username = username.substring(0, username.length() - 1);
        }

        if (username != null && username.contains("@")) {
            // The limit of 2 splits only at the first '@'. A bare "@" is too short for the length
            // checks above, so it splits into two empty parts and gives ",".
            String[] result = username.split("@", 2);
            this.mFormattedUserName = result[1] + "," + result[0];
        } else {
            this.mFormattedUserName = username;
        }

        // Defaults to true. In this class only the first-launch timer sets it to false, so only
        // that path sends a logged-in user to OnboardingMain.
        boolean onboardingShown = PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true);
        System.out.println("updateFromLogin ELoginState:" + loginState.toString());
        if (loginState == LoginHelper.ELoginState.LOGGED_IN) {
            if (!onboardingShown) {
                // Before opening onboarding, the forced-logout preference is reset and a
                // "loggedin" device event is sent.
                PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
                Intent intent = new Intent(this.getApplicationContext(), OnboardingMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                this.finish();
            } else if (SIPHelper.getInstance().isStateInCall() && !PhoneHelper.getInstance().isAddPhoneCall()) {
                // TAKECALL is read once and then removed, so repeated resumes answer the call only
                // once.
                boolean takeCall = this.getIntent().getBooleanExtra("TAKECALL", false);
                this.getIntent().removeExtra("TAKECALL");
                if (takeCall) {
                    SIPHelper.getInstance().takeCall();
                }

                Intent intent = new Intent(this, IncallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                this.finish();
            } else {
                Intent intent;
                String shortcutCallNumber;
                File copiedFile;
                if (this.mLaunchedForShare) {
                    // A direct-share shortcut id is passed on as CONTACT_PHONE_NUMBER to
                    // ShareWithContactsActivity. Without one, ShareWithConvActivity opens so a
                    // conversation can be chosen.
                    shortcutCallNumber = this.getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_ID);
                    if (shortcutCallNumber != null) {
                        intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ShareWithContactsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType(this.mIntentType);
                        intent.putExtra("CONTACT_PHONE_NUMBER", shortcutCallNumber);
                        // Text shares forward EXTRA_TEXT. Images and other typed files are copied
                        // into the files directory and forwarded as a file Uri in EXTRA_STREAM.
                        if (this.mIntentType != null && this.mIntentType.startsWith("text/")) {
                            intent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
                        } else if (this.mIntentType != null && this.mIntentType.startsWith("image/")) {
                            try {
                                Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                // The copy is named after the source's display name, so a later
                                // share with the same name replaces the earlier copy.
                                copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(imageUri));
                                // The size is taken in whole KiB. For example, 2,048,000 bytes
                                // gives 2000, which is below 15000, so the file is copied.
                                // 20,000,000 bytes gives 19531, so no attachment is added. An
                                // unknown size counts as 0 and is copied.
                                Long size = this.getSourceSize(imageUri) / 1024L;
                                int fileSize = Integer.parseInt(String.valueOf(size));
                                if (fileSize < 15000) {
                                    this.copyToFile(imageUri, copiedFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (this.mIntentType != null) {
                            try {
                                Uri fileUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(fileUri));
                                Long size = this.getSourceSize(fileUri) / 1024L;
                                int fileSize = Integer.parseInt(String.valueOf(size));
                                if (fileSize < 15000) {
                                    this.copyToFile(fileUri, copiedFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                        this.finish();
                    } else {
                        intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ShareWithConvActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType(this.mIntentType);
                        if (this.mIntentType != null && this.mIntentType.startsWith("text/")) {
                            intent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
                        } else if (this.mIntentType != null && this.mIntentType.startsWith("image/")) {
                            try {
                                Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(imageUri));
                                Long size = this.getSourceSize(imageUri) / 1024L;
                                int fileSize = Integer.parseInt(String.valueOf(size));
                                if (fileSize < 15000) {
                                    this.copyToFile(imageUri, copiedFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (this.mIntentType != null) {
                            try {
                                Uri fileUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(fileUri));
                                Long size = this.getSourceSize(fileUri) / 1024L;
                                int fileSize = Integer.parseInt(String.valueOf(size));
                                if (fileSize < 15000) {
                                    this.copyToFile(fileUri, copiedFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                    }

                    // Cleared for both share targets once the share intent has been started.
                    this.mLaunchedForShare = false;
                    this.finish();
                } else {
                    // A logged-in launch with no call and no share goes to the main tab screen.
                    intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                    this.finish();
                }
            }
        } else if (loginState == LoginHelper.ELoginState.LOGGED_IN_CACHE) {
            if (!onboardingShown) {
                PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
                Intent intent = new Intent(this.getApplicationContext(), OnboardingMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                this.finish();
            } else if (SIPHelper.getInstance().isStateInCall() && !PhoneHelper.getInstance().isAddPhoneCall()) {
                boolean takeCall = this.getIntent().getBooleanExtra("TAKECALL", false);
                this.getIntent().removeExtra("TAKECALL");
                if (takeCall) {
                    SIPHelper.getInstance().takeCall();
                }

                Intent intent = new Intent(this, IncallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                this.finish();
            } else {
                Intent intent;
                File copiedFile;
                String shortcutCallNumber;
                if (this.mLaunchedForShare) {
                    System.out.println("Splash " + this.getIntent().getType());
                    shortcutCallNumber = this.getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_ID);
                    if (shortcutCallNumber != null) {
                        intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ShareWithContactsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType(this.mIntentType);
                        intent.putExtra("CONTACT_PHONE_NUMBER", shortcutCallNumber);
                        if (this.mIntentType != null && this.mIntentType.startsWith("text/")) {
                            // On this cached-login path, a "text/" share that carries EXTRA_STREAM
                            // is treated as a file: the stream is copied under the 15000 KiB limit
                            // and EXTRA_TEXT is not forwarded.
                            Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                            if (imageUri != null) {
                                try {
                                    File newFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(imageUri));
                                    Long size = this.getSourceSize(imageUri) / 1024L;
                                    int fileSize = Integer.parseInt(String.valueOf(size));
                                    if (fileSize < 15000) {
                                        this.copyToFile(imageUri, newFile);
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
                            }
                        } else if (this.mIntentType != null && this.mIntentType.startsWith("image/")) {
                            try {
                                Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(imageUri));
                                Long size = this.getSourceSize(imageUri) / 1024L;
                                int fileSize = Integer.parseInt(String.valueOf(size));
                                if (fileSize < 15000) {
                                    this.copyToFile(imageUri, copiedFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (this.mIntentType != null) {
                            try {
                                Uri fileUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(fileUri));
                                Long size = this.getSourceSize(fileUri) / 1024L;
                                int fileSize = Integer.parseInt(String.valueOf(size));
                                if (fileSize < 15000) {
                                    this.copyToFile(fileUri, copiedFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                        this.finish();
                    } else {
                        intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ShareWithConvActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType(this.mIntentType);
                        if (this.mIntentType != null && this.mIntentType.startsWith("text/")) {
                            Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                            System.err.println("mLaunchedForShare fileURI " + imageUri);
                            if (imageUri != null) {
                                try {
                                    File newFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(imageUri));
                                    Long size = this.getSourceSize(imageUri) / 1024L;
                                    int fileSize = Integer.parseInt(String.valueOf(size));
                                    if (fileSize < 15000) {
                                        this.copyToFile(imageUri, newFile);
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
                            }
                        } else if (this.mIntentType != null && this.mIntentType.startsWith("image/")) {
                            try {
                                // On this path images are copied without the size check, and the
                                // copy goes ahead regardless of size.
                                Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(imageUri));
                                this.copyToFile(imageUri, copiedFile);
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (this.mIntentType != null) {
                            try {
                                Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                // Non-text, non-image shares are copied only when a stream Uri is
                                // present. Otherwise the intent carries just its type.
                                if (imageUri != null) {
                                    copiedFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + this.getFileName(imageUri));
                                    this.copyToFile(imageUri, copiedFile);
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copiedFile));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                    }

                    this.mLaunchedForShare = false;
                    this.finish();
                } else {
                    System.out.println("updateFromLogin NGMainTabActivity launch");
                    intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                    this.finish();
                }
            }
        } else {
            LoginHelper.getInstance().logoutUser();
            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
            this.finish();
        }

        System.out.println("updateFromLogin end");
    }

    public void finishLogin() {
    }

    public NetworkInfo getActiveNetworkInfo() {
        // getActiveNetworkInfo returns null when no network is currently active.
        ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public void onProgressUpdate(int progressCode, int commandId) {
    }

    /**
     * Works out a plain file name for a shared Uri. For a content Uri it uses the DISPLAY_NAME
     * column; otherwise, or when that column is empty, it uses the last segment of the Uri path.
     */
    public String getFileName(Uri uri) {
        String result = null;
        // A Uri with no scheme throws here. Callers wrap this in a catch that skips the
        // attachment.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.getPath();
            // Example: a path of "/storage/x/photo.jpg" is cut after the last '/' and gives
            // "photo.jpg".
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        // Wrapping the result in a File and keeping only getName drops any directory parts left in
        // a display name. The copy therefore always lands directly in the files directory.
        return new File(result).getName();
    }

    /**
     * Streams the whole source into the target file through the content resolver, which also opens
     * file Uris. An existing target is overwritten.
     */
    private void copyToFile(Uri uri, File to) throws IOException {
        // A file:// source inside this app's own storage is refused: another app could otherwise
        // have a private file shared into a conversation.
        if ("file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath().startsWith(
                new File(this.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
            // Throwing an IOException makes the caller's catch skip the attachment while the share
            // screen still opens.
            throw new IOException("Not shared, the file is private to this app: " + uri);
        }
        // try-with-resources closes both streams even when the copy fails partway.
        try (FileOutputStream out = new FileOutputStream(to);
             InputStream in = this.getContentResolver().openInputStream(uri)) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Returns the source size in bytes, or 0 when it cannot be read. Callers divide the result by
     * 1024 to compare it with the 15000 KiB limit.
     */
    private long getSourceSize(Uri uri) {
        long result = 0L;
        if (!uri.getScheme().equals("content")) {
            // A non-content Uri is measured as a local file. File.length gives 0 for a path that
            // does not exist.
            return new File(uri.getPath()).length();
        }
        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                // The SIZE column may be missing or null for some providers. The result then stays
                // 0, which callers treat as small enough to copy.
                if (index != -1 && !cursor.isNull(index)) {
                    result = cursor.getLong(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Leaving this empty, without calling super, means the back key does nothing while the splash
     * is deciding where to go.
     */
    public void onBackPressed() {
    }
}
