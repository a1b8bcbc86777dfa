/*
 * Runs the first login screen: a Google sign-in path whose ID token goes to a UCaaS login, a
 * button to the email login screen, a forgot-password popup and a hidden five-tap switch for the
 * backend environments. A phone number or chat target arriving in the launching intent is parsed
 * on resume and stored in LifeCycleHelper, and a popup offers to dial it over the cellular
 * network. The Google result comes back in onActivityResult, which fills and serializes the shared
 * LoginInput before sendLoginUCaaS, and the outcome returns through updateFromLogin. From there a
 * success leads to a one-time-per-version permission request and then to the main tabs or
 * onboarding, and a failure clears the token and shows an error toast.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytanex.R;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.json.ELoginEnv;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.android.softphone.json.LoginInput;
import com.cytanex.android.softphone.onboarding.OnboardingMain;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.network.ExecuteCommandsTask;
import com.cytanex.android.util.network.LoginCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as the LoginCallback for LoginHelper, so the login result started from onActivityResult
 * comes back into this screen.
 */
public class LoginActivity extends AppCompatActivity implements LoginCallback<Boolean> {

    private static final String STATS_RESET_PASSWORD_CALL_SUPPORT = "forgotpassword calledsupport";
    private static final String STATS_RESET_PASSWORD_DISMISS = "forgotpassword dismiss";
    private static final String STATS_BAD_LOGIN = "LOGIN_FAILED";
    private static String TAG = "LoginActivity";
    private boolean mCallSupportClicked = false;
    private ProgressDialog loggingInDialog;
    private TextView login_forgotpassword;
    private Button login_loginbtn;
    private ImageView mImageView;
    private TextView mTextViewEnv;
    protected String mFormattedUserName;
    String openChatPhone = null;
    boolean isLoginIn = false;
    boolean askedPermission = false;
    protected GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult for the Google sign-in intent;
     * onActivityResult handles only results carrying this code.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate called");

        // Any statistics saved on an earlier run are reloaded and sent before this screen reports
        // its own "viewlogin" event.
        super.onCreate(savedInstanceState);
        PushAppHelper.getInstance().deserializeStatsToSend();
        PushAppHelper.getInstance().sendSavedStats();

        // allow network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The thread policy applies to the main thread from here on, so helper calls that reach
        // the network from UI callbacks do not trigger StrictMode.
        StrictMode.setThreadPolicy(policy);
        // The layout is looked up by name at runtime; an unknown name yields id 0 and
        // setContentView would then fail.
        setContentView(this.getResources().getIdentifier("login", "layout", this.getPackageName()));
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Must run after mGoogleSignInClient is built, because the Google button's click listener
        // reads that field.
        bindUIComponents();

        // Without accepted terms the user is sent to SplashActivity; finish() does not return from
        // onCreate, so the remaining setup below still runs for this instance.
        if (!PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false)) {
            Intent termsActivity = new Intent(this, SplashActivity.class);
            startActivity(termsActivity);
            this.finish();
        }

        String appVersionName = LifeCycleHelper.getInstance().getAppVersionName();
        String appVersionName2 = String.format(this.getString("versionX"), appVersionName);
        PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "viewlogin");

        mTextViewEnv = (TextView) findViewById(R.id.textView_envs);
        ELoginEnv loginEnvPA = LoginHelper.getInstance().getPushAppLoginEnv();
        ELoginEnv loginEnvAS = LoginHelper.getInstance().getLoginInput().getLoginEnv();
        // The label stays hidden only when both the PushApp and the login environment are PROD;
        // any other pair shows both names, e.g. "PushApp: DEV/ As+: PROD".
        if (loginEnvPA == ELoginEnv.PROD && loginEnvAS == ELoginEnv.PROD) {
            mTextViewEnv.setVisibility(View.GONE);
        } else {
            mTextViewEnv.setText("PushApp: " + loginEnvPA.toString() + "/ As+: " + loginEnvAS);
        }

        mImageView = (ImageView)findViewById(R.id.welcome_cytanex_logo);
        mImageView.setOnClickListener(new View.OnClickListener() {
            // The counter belongs to this listener object, so it survives across taps while the
            // activity lives and starts again from zero after a new onCreate.
            int clickCount = 0;
            @Override
            public void onClick(View view) {
                clickCount++;
                // The fifth tap opens the environment dialog and the counter resets, so the tenth
                // tap opens it again.
                if (clickCount == 5) {
                    LoginEnvDialog dialog = new LoginEnvDialog(LoginActivity.this);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Environments are read again on dismiss, because the dialog may have
                            // changed them, and the label is shown again if it had been hidden.
                            ELoginEnv pushAppEnvAfter = LoginHelper.getInstance().getPushAppLoginEnv();
                            ELoginEnv loginEnvAfter = LoginHelper.getInstance().getLoginInput().getLoginEnv();
                            if (pushAppEnvAfter == ELoginEnv.PROD && loginEnvAfter == ELoginEnv.PROD) {
                                mTextViewEnv.setVisibility(View.GONE);
                            } else {
                                mTextViewEnv.setText("PushApp: " + pushAppEnvAfter.toString() + "/ As+: " + loginEnvAfter);
                                mTextViewEnv.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    clickCount = 0;
                }
            }
        });
    }

    /**
     * onResume callback.
     */
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume called");
        super.onResume();
        // A number to dial handed on by SplashActivity (or in this screen's own link): not logged in.
        if (getIntent().getData() != null) {
            // The number or chat target is parsed and stored first, then the intent data is
            // cleared so a later resume does not parse it again.
            setUpPhoneNumberFlag();
            getIntent().setData(null);
        }
        // The popup shows whenever a call number is pending, whether it came from this intent or
        // was stored earlier by another screen.
        if (LifeCycleHelper.getInstance().getIntentCallNumber() != null) {
            showPopupOnBadConnection(this.getString("trydialin") + ": " + LifeCycleHelper.getInstance().getIntentCallNumber()
                    + "\n" + this.getString("you_are_not_logged_in_"));
        }
    }

    /**
     * Builds the not-logged-in popup; the neutral button only logs and dismisses, leaving the user
     * on this screen to log in.
     */
    public void showPopupOnBadConnection(String s) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(s);
        builder.setNeutralButton(this.getString("trytologin"), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				Log.v(TAG, "try to login in");
			}        	
        });
        PackageManager pm = this.getPackageManager();
        // The dial-over-cellular button is offered only on devices with telephony and with
        // READ_PHONE_STATE already granted.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	        builder.setNegativeButton(this.getString("testconnectionpopupusecell"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
					String formattedIntentCallNumber = LifeCycleHelper.getInstance().getIntentCallNumber();
					if (RESTFulHelper.getInstance().isCentrexLogin()) {
						// In a Centrex login a short extension of 3 to 5 digits gets the company
						// number and a comma prepended, e.g. "1234" becomes "<company
						// number>,1234"; longer or shorter numbers are dialled as they are.
						if (formattedIntentCallNumber.length() >= 3 && formattedIntentCallNumber.length() <= 5) {
							String centrexCompanyNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber();
							formattedIntentCallNumber = centrexCompanyNumber + "," + formattedIntentCallNumber;
						}
					}
					// The pending number is cleared before dialling so the next onResume does not
					// show this popup again.
					LifeCycleHelper.getInstance().setIntentCallNumber(null);
					Log.d(TAG, "onClick dialer: " + formattedIntentCallNumber);

		            final java.util.Timer statTimer = new java.util.Timer();
		            // The statistic is sent one second later on the timer's own thread; the task
		            // cancels the timer so its thread ends after this single run.
		            statTimer.schedule(
		                    new java.util.TimerTask() {
		                        public void run() {
		                    		statTimer.cancel();
		                    		PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "badconn usecellnologin");
		                        }
		                    },
		                    1000
		            );
					Intent intent = new Intent(Intent.ACTION_CALL);	
					Uri pNum = Uri.fromParts("tel", formattedIntentCallNumber , null);
					intent.setData(pNum);		
					// ACTION_CALL needs CALL_PHONE; without it only a toast is shown and no call
					// is placed, although the pending number is already cleared.
					if (LoginActivity.this.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						LoginActivity.this.startActivity(intent);
					} else {
						NotificationHelper.getInstance().toastNotify("Permission CALL_PHONE denied.");
					}
				}  	
	        });
        }

        builder.create().show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * onPause callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * onStart callback.
     */
    @Override
    protected void onStart() {

        super.onStart();
    }
    
    /**
     * onStop callback.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Binds the UI components of the activity.
     */
    private void bindUIComponents() {
        // This lookup is overwritten in onCreate, which assigns mImageView again after
        // bindUIComponents. The tap listener therefore goes on welcome_cytanex_logo.
        mImageView = (ImageView) findViewById(this.getResources().getIdentifier("welcome_triplet_logo", "id", this.getPackageName()));

        // View ids are resolved by name at runtime; a name missing from the layout gives a null
        // view and the setOnClickListener calls below would throw.
        login_loginbtn = (Button) findViewById(this.getResources().getIdentifier("login_loginbtn", "id", this.getPackageName()));
        SignInButton sbt = (SignInButton)findViewById(R.id.sign_in_button);
        sbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in intent comes from the client built in onCreate; its result returns
                // to onActivityResult with RC_SIGN_IN.
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
        sbt.setColorScheme(SignInButton.COLOR_DARK);
        // Relies on the first child of SignInButton being its TextView in order to replace the
        // default label and centre it.
        TextView tv = (TextView) sbt.getChildAt(0);
        tv.setText("CONTINUE WITH GOOGLE");
        tv.setGravity(Gravity.CENTER);

        login_loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLoginEmail = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginEmailActivity.class);
                // The activity is started from the application context rather than this activity,
                // which requires FLAG_ACTIVITY_NEW_TASK.
                intentLoginEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LifeCycleHelper.getInstance().getAppContext().startActivity(intentLoginEmail);
                finish(); // exit LoginActivity from the stack
            }
        });

        login_forgotpassword = (TextView) findViewById(this.getResources().getIdentifier("login_forgotpassword", "id", this.getPackageName()));
        login_forgotpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the password popup of LoginEmailActivity with this activity as its host
                // and null as the second argument.
                LoginEmailActivity.displayPasswordPopup(LoginActivity.this, null);
            }
        });
        login_forgotpassword.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

    }
    
    /**
     * Reads the scheme-specific part of the intent data and stores either a chat target or a
     * dialable number in LifeCycleHelper; "nil" or no part means nothing to store.
     */
    private void setUpPhoneNumberFlag() {
        String formattedIntentGotoChatNumber = null;
        String formattedIntentCallNumber = null;

        Uri data = getIntent().getData();
        if (data != null) {
            String flag = data.getSchemeSpecificPart();
            Log.v(TAG, "flag: " + flag);
            if (flag != null && !flag.equals("nil")) {
                // The prefix "gotoChatNumber" is 14 characters long, so substring(14) keeps what
                // follows it, e.g. "gotoChatNumber0791234" stores "0791234".
                if (flag.startsWith("gotoChatNumber")) {
                    try {
                        formattedIntentGotoChatNumber = flag.substring(14);
                        LifeCycleHelper.getInstance().setIntentGotoChatNumber(formattedIntentGotoChatNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A leading "**" is dropped before formatting, e.g. "**5551234" becomes
                    // "5551234", which prepareForCall then prepares and stripSeparators rids of
                    // separator characters.
                    if (flag.startsWith("**")) { // Access code may be used
                        flag = flag.substring(2);
                    }
                    String formattedPhoneNumber = PhoneNumberUtils.stripSeparators(PhoneHelper.getInstance().prepareForCall(flag));

                    Log.v(TAG, "Detected number in intent: " + flag);
                    formattedIntentCallNumber = formattedPhoneNumber;
                    LifeCycleHelper.getInstance().setIntentCallNumber(formattedIntentCallNumber);
                }
            } else {
                Log.v(TAG, "No number Detected in intent: " + flag);
            }
        }

        // Only reached with no intent data, which onResume never passes in; this clears any number
        // left from before.
        if (data == null) {
            LifeCycleHelper.getInstance().setIntentCallNumber(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home activity instead of the default finish and return to the previous
        // screen.
        LifeCycleHelper.getInstance().goToHomeActivity(this);
    }


    /**
     * Looks up a string resource by name; an unknown name is logged and yields the literal "Not
     * found" instead of throwing, so that text can appear in the UI.
     */
    public String getString(String resName) {
        int resId = this.getResources().getIdentifier(resName, "string", this.getPackageName());
        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + resName);
            return "Not found";
        } else
            return this.getResources().getString(resId);
    }

    /**
     * Returns the resource id for a name and type, or 0 when no such resource exists.
     */
    public int getID(String restype, String resName) {
        return this.getResources().getIdentifier(resName, restype, this.getPackageName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google sign-in result is handled; results for other request codes are ignored
        // here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>(){

                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {

                    try {
                        // The environment setters run before getResult, so they take effect
                        // whether the sign-in succeeded or threw.
                        PushAppHelper.getInstance().setDevEnv();
                        SIPHelper.getInstance().setDevEnv();
                        RESTFulHelper.getInstance().setUcaasEnv(LoginHelper.getInstance().getLoginInput().getLoginEnv());
                        // getResult throws ApiException when sign-in failed or was cancelled,
                        // sending control to the catch block.
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        // Signed in successfully, pass the ID token on to the login.
                        LoginHelper.getInstance().getLoginInput().setSignin2_id_token(account.getIdToken());
                        LoginHelper.getInstance().getLoginInput().setAppVersion("ac" + LifeCycleHelper.getInstance().getAppVersionName());
                        LoginHelper.getInstance().getLoginInput().setDeviceID(PhoneHelper.getInstance().getDeviceId());
                        LoginHelper.getInstance().getLoginInput().setLanguageID(Locale.getDefault().getLanguage());
                        // The filled LoginInput and the PushApp environment are serialized before
                        // the login is sent, so both are stored even if the login later fails.
                        LoginHelper.getInstance().serializeLoginInput();
                        LoginHelper.getInstance().serializePushAppEnv();
                        // Passes this activity as the callback; the outcome arrives in
                        // updateFromLogin.
                        LoginHelper.getInstance().sendLoginUCaaS(LoginActivity.this);
                    } catch (ApiException e) {
                        NotificationHelper.getInstance().toastNotify("Error while Google signin");
                        // On failure the same fields are stored with no token and no login request
                        // is sent; the user stays on this screen.
                        LoginHelper.getInstance().getLoginInput().setSignin2_id_token(null);
                        LoginHelper.getInstance().getLoginInput().setAppVersion("ac" + LifeCycleHelper.getInstance().getAppVersionName());
                        LoginHelper.getInstance().getLoginInput().setDeviceID(PhoneHelper.getInstance().getDeviceId());
                        LoginHelper.getInstance().getLoginInput().setLanguageID(Locale.getDefault().getLanguage());
                        LoginHelper.getInstance().serializeLoginInput();
                        LoginHelper.getInstance().serializePushAppEnv();
                        // The ApiException status code indicates the detailed failure reason.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one used by the permission request in updateFromLogin.
        switch (requestCode) {
            case 1:
                // Indexes follow the array passed to requestPermissions: 0 is battery
                // optimizations, 1 contacts, 2 microphone; a missing entry counts as not granted.
                boolean granted = grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionignorebatteryoptimizations " + granted);

                granted = grantResults.length>1 && grantResults[1]==PackageManager.PERMISSION_GRANTED;
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissioncontact " + granted);

                granted = grantResults.length>2 && grantResults[2]==PackageManager.PERMISSION_GRANTED;
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionmicrophone " + granted);

                // Navigation goes ahead only when connected; otherwise the user stays here with a
                // toast, even though login already succeeded.
                if (ConnectionHelper.getInstance().isConnected()) {
                    // ONBOARDING_SHOWN defaults to true, so a device without the preference goes
                    // straight to the main tabs and only an explicit false leads to onboarding.
                    if (PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true)) {
                        PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
                        Intent myIntent = new Intent(this.getApplicationContext(), NGMainTabActivity.class);
                        myIntent.putExtra("FIRST_LOGIN", true);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(myIntent);
                        Log.v(TAG, "Logged in");
                        LifeCycleHelper.getInstance().startTimerTestConnection();
                        finish(); // exit LoginActivity from the stack
                    } else {
                        // first short onboarding
                        try {
                            // Before onboarding, two commands are sent for this device:
                            // notification mode off and incoming-call notifications on for the
                            // stored vmid; they are skipped with no device id and any exception is
                            // logged.
                            if (PhoneHelper.getInstance().getDeviceId() != null) {
                                String commandoSetNotificationMode = "setNotificationMode " + PhoneHelper.getInstance().getDeviceId() + " off";
                                String commandoSetIncomingCallsNotifications = "setIncomingCallsNotifications " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " on";
                                new ExecuteCommandsTask(null,null).execute(commandoSetNotificationMode, commandoSetIncomingCallsNotifications);
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
                        Intent myIntent = new Intent(this.getApplicationContext(), OnboardingMain.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(myIntent);
                        this.finish();
                    }
                } else {
                    // The toast receives the resource id resolved by name, not the message text.
                    NotificationHelper.getInstance().toastNotify(this.getResources().getIdentifier("you_are_not_connected_to_the_internet_please_connect_and_try_again_", "string", this.getPackageName()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void finishLogin() {
    }

    @Override
    public void updateFromLogin(Boolean loggedIn) {
        // A successful login sets up the backends in order: REST data or UCaaS init, SIP
        // preferences, login state, company directory, SIP activation and push registration, all
        // before any navigation.
        if (loggedIn) {
            System.out.println("updateFromLogin IS TRUE");
            LoginDatas loginDatas = LoginHelper.getInstance().getLoginDatas();
            LoginInput loginInput = LoginHelper.getInstance().getLoginInput();
            // Without a UCaaS login the OPN numbers are synchronized and the AS+ data serialized;
            // with one, the UCaaS layer is initialised from the current input and result.
            if (!UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                RESTFulHelper.getInstance().synchronizeOPNNumbers();
                RESTFulHelper.getInstance().serializeASPlusData();
            } else {
                RESTFulHelper.getInstance().initUcaas(loginInput, loginDatas);
            }

            SIPHelper.getInstance().setSIPPreferences(loginDatas);

            LoginHelper.getInstance().setResultLoginLOGGED_IN();
            RESTFulHelper.getInstance().loadCompanyDirectory();
            SIPHelper.getInstance().activateSIP();

            SIPHelper.getInstance().registerPushApp();
            UserHelper.getInstance();
            // Permissions are skipped when they were already asked for this app version or
            // contacts access is granted; otherwise they are requested once and navigation
            // continues in onRequestPermissionsResult.
            if (LifeCycleHelper.getInstance().getAppVersionName().equals(PreferenceHelper.getInstance().getStringPreference("PERMISSION_APPVERSION_LAST_ASKED", ""))
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Same branch as in onRequestPermissionsResult: main tabs with FIRST_LOGIN, or
                // onboarding when ONBOARDING_SHOWN is false.
                if (PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true)) {
                    PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
                    Intent myIntent = new Intent(this.getApplicationContext(), NGMainTabActivity.class);
                    myIntent.putExtra("FIRST_LOGIN", true);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(myIntent);
                    Log.v(TAG, "Logged in");
                    LifeCycleHelper.getInstance().startTimerTestConnection();
                    finish(); // exit LoginActivity from the stack
                } else {
                    // first short onboarding
                    try {
                        if (PhoneHelper.getInstance().getDeviceId() != null) {
                            String commandoSetNotificationMode = "setNotificationMode " + PhoneHelper.getInstance().getDeviceId() + " off";
                            String commandoSetIncomingCallsNotifications = "setIncomingCallsNotifications " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " on";
                            new ExecuteCommandsTask(null,null).execute(commandoSetNotificationMode, commandoSetIncomingCallsNotifications);
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
                    Intent myIntent = new Intent(this.getApplicationContext(), OnboardingMain.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(myIntent);
                    this.finish();
                }
            } else {
                // ask for permissions once per app version
                PreferenceHelper.getInstance().setPref("PERMISSION_APPVERSION_LAST_ASKED", LifeCycleHelper.getInstance().getAppVersionName());
                askedPermission = true;
                // The request code 1 here must match the case in onRequestPermissionsResult, and
                // the array order fixes the grantResults indexes read there.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, 1);
            }
        } else {
            // A failed login signs out of Google so the next button press shows account selection
            // again, and stores the input without a token.
            mGoogleSignInClient.signOut();
            LoginHelper.getInstance().getLoginInput().setSignin2_id_token(null);
            LoginHelper.getInstance().getLoginInput().setAppVersion("ac" + LifeCycleHelper.getInstance().getAppVersionName());
            LoginHelper.getInstance().getLoginInput().setDeviceID(PhoneHelper.getInstance().getDeviceId());
            LoginHelper.getInstance().getLoginInput().setLanguageID(Locale.getDefault().getLanguage());
            LoginHelper.getInstance().serializeLoginInput();
            LoginHelper.getInstance().serializePushAppEnv();
            ConnectivityManager cm;
            boolean bConnected = false;
            // Connectivity decides which error to show: a connected device gets the bad-login
            // message, otherwise the no-connection message; an exception leaves it treated as not
            // connected.
            try {
                cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                bConnected = activeNetwork != null && activeNetwork.isConnected();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (bConnected) {
                // Toasts are posted with runOnUiThread so they show on the main thread whichever
                // thread invokes this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_badlogin", "string", getPackageName()), Toast.LENGTH_LONG);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_login_noconnection", "string", getPackageName()), Toast.LENGTH_LONG);
                    }
                });
            }
            Log.e(TAG, "Bad login(DEVPROV)");
        }
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {

    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        // Returns null when no network is active, so callers must check before use.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
