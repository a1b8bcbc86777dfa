/*
 * Shows the email/password sign-in screen and drives a login through shared helper singletons.
 * onCreate and bindUIComponents wire the fields, the hidden environment picker and the
 * forgot-password popup. onResume refills the fields from preferences and either forwards an
 * already logged-in client to NGMainTabActivity or starts an automatic login. login() configures
 * RESTFulHelper from the user name's shape and sends the request on a background thread with this
 * activity as the LoginCallback. updateFromLogin then completes the SIP and push setup, may ask
 * for permissions (answered in onRequestPermissionsResult), and opens the main tabs or onboarding.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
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
import com.cytanex.android.softphone.json.EAccountType;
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

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.bluecabin.textoo.LinksHandler;
import org.bluecabin.textoo.Textoo;

public class LoginEmailActivity extends AppCompatActivity implements LoginCallback<Boolean>
{
	/**
	 * Log tag shared by every log call in this activity.
	 */
	private static String TAG = LoginEmailActivity.class.getSimpleName();
	private static final int RC_SIGN_IN = 1;
	private static final String STATS_BAD_LOGIN = "LOGIN_FAILED";
	private static final String STATS_RESET_PASSWORD_CALL_SUPPORT = "forgotpassword calledsupport";
	private static final String STATS_RESET_PASSWORD_DISMISS = "forgotpassword dismiss";
	/**
	 * Static so the static displayPasswordPopup and its link and button listeners can share it; it
	 * is reset each time a popup opens and read when that popup's button is pressed.
	 */
	private static boolean mCallSupportClicked = false;
	/********************* VARIABLES ********************/
	String openChatPhone = null;
	/**
	 * Guards against starting a second login or a second hand-off to NGMainTabActivity; login()
	 * sets it, and the login thread clears it once sendLoginUCaaS returns or throws.
	 */
	boolean isLoginIn=false;
	/**
	 * Set just before the permission request in updateFromLogin, so the onResume that follows the
	 * system permission dialog neither logs in again nor shows the bad-connection popup.
	 */
	boolean askedPermission=false;
	
	/********************* VIEWCOMPONENTS ********************/
	private EditText login_usertxt;
	private EditText login_passtxt;
	private Button login_loginbtn;
	private TextView login_forgotpassword;
	private TextView login_babytelversion;
	private ImageView mImageView;
	/**
	 * Created anew in each onResume and shown by login(), so login() must not run before the first
	 * onResume.
	 */
	private ProgressDialog loggingInDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Logs only; the order of the steps below matters.
		Log.v(TAG, "onCreate called");
		super.onCreate(savedInstanceState);
		// Saved statistics are loaded from storage first so that the next call has something to
		// send.
		PushAppHelper.getInstance().deserializeStatsToSend();
		PushAppHelper.getInstance().sendSavedStats();
		// Relaxes StrictMode for this thread so helper calls made on the main thread are not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// The layout is resolved by name at run time rather than through the generated R constant.
		setContentView(this.getResources().getIdentifier("login_email", "layout", this.getPackageName()));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		bindUIComponents();
		// Without accepted terms the splash screen is started and this activity finishes; finish()
		// does not return, so the rest of onCreate still runs.
		if(!PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false))
		{
			startActivity(new Intent(LoginEmailActivity.this, SplashActivity.class));
			finish();
		}

		//sets versionCode
		String versionName = String.format(getString("versionX"), LifeCycleHelper.getInstance().getAppVersionName());
		login_babytelversion.setText(versionName);
		PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "viewlogin");

		mToolTipLogin = (ImageView) findViewById(R.id.tooltip_login);
		mHintTextView = (TextView) findViewById(R.id.hint_textview);
		// Each tap toggles the hint between VISIBLE and GONE.
		mToolTipLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mHintTextView.getVisibility() == View.VISIBLE) {
					mHintTextView.setVisibility(View.GONE);
				} else {
					mHintTextView.setVisibility(View.VISIBLE);
				}
			}
		});
		mTextViewEnv = (TextView) findViewById(R.id.textView_envs);
		mImageViewUser = (ImageView) findViewById(R.id.image_login);
		mImageViewUser.setOnClickListener(new View.OnClickListener()
		{
			// Each listener keeps its own tap counter, so taps on different views are not added
			// together.
			int clickCount = 0;
			@Override
			public void onClick(View v)
			{
				// The fifth tap opens the environment dialog and resets the counter, so taps 10,
				// 15 and so on open it again.
				if(++clickCount == 5) {
					LoginEnvDialog d = new LoginEnvDialog(LoginEmailActivity.this);
					d.show();
					// When the dialog closes, the label is recomputed from the environments the
					// dialog may have changed.
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ELoginEnv pushApp = LoginHelper.getInstance().getPushAppLoginEnv();
							ELoginEnv centrex = LoginHelper.getInstance().getLoginInput().getLoginEnv();
							if (pushApp == ELoginEnv.PROD && centrex == ELoginEnv.PROD) {
								mTextViewEnv.setVisibility(View.GONE);
							}
							else {
								mTextViewEnv.setText("PushApp: " + pushApp.toString() + "/ As+: " + centrex);
								mTextViewEnv.setVisibility(View.VISIBLE);
							}
						}
					});
					clickCount = 0;
				}
			}
		});

		// Initial state of the environment label: hidden only when both the push and the login
		// environments are PROD, otherwise it shows both, e.g. "PushApp: DEV/ As+: PROD".
		ELoginEnv pushApp = LoginHelper.getInstance().getPushAppLoginEnv();
		ELoginEnv centrex = LoginHelper.getInstance().getLoginInput().getLoginEnv();

		if(pushApp == ELoginEnv.PROD && centrex == ELoginEnv.PROD) {
			mTextViewEnv.setVisibility(View.GONE);
		}
		else
		{
			mTextViewEnv.setText("PushApp: " + pushApp.toString() + "/ As+: " + centrex);
			mTextViewEnv.setVisibility(View.VISIBLE);
		}
		// Replaces the view that bindUIComponents stored in mImageView; the focus listeners read
		// the field when they fire, so from here on they hide and show this view.
		mImageView = (ImageView) findViewById(R.id.welcome_cytanex_logo);
		mImageView.setOnClickListener(new View.OnClickListener() {
			int clickCount = 0;

			@Override
			public void onClick(View v) {
				if (++clickCount == 5) {
					LoginEnvDialog d = new LoginEnvDialog(LoginEmailActivity.this);
					d.show();
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ELoginEnv pushApp = LoginHelper.getInstance().getPushAppLoginEnv();
							ELoginEnv centrex = LoginHelper.getInstance().getLoginInput().getLoginEnv();
							if (pushApp == ELoginEnv.PROD && centrex == ELoginEnv.PROD) {
								mTextViewEnv.setVisibility(View.GONE);
							} else {
								mTextViewEnv.setText("PushApp: " + pushApp.toString() + "/ As+: " + centrex);
								mTextViewEnv.setVisibility(View.VISIBLE);
							}
						}
					});
					clickCount = 0;
				}
			}
		});
		// Same five-tap trigger on the version label, which bindUIComponents has already bound.
		login_babytelversion.setOnClickListener(new View.OnClickListener() {
			int clickCount = 0;

			@Override
			public void onClick(View v) {
				if (++clickCount == 5) {
					LoginEnvDialog d = new LoginEnvDialog(LoginEmailActivity.this);
					d.show();
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ELoginEnv pushApp = LoginHelper.getInstance().getPushAppLoginEnv();
							ELoginEnv centrex = LoginHelper.getInstance().getLoginInput().getLoginEnv();
							if (pushApp == ELoginEnv.PROD && centrex == ELoginEnv.PROD) {
								mTextViewEnv.setVisibility(View.GONE);
							} else {
								mTextViewEnv.setText("PushApp: " + pushApp.toString() + "/ As+: " + centrex);
								mTextViewEnv.setVisibility(View.VISIBLE);
							}
						}
					});
					clickCount = 0;
				}
			}
		});
		// The same view is bound again; setOnClickListener keeps only the last listener, so this
		// counter is the one in effect for the logo.
		mImageView = (ImageView) findViewById(R.id.welcome_cytanex_logo);
		mImageView.setOnClickListener(new View.OnClickListener() {
			int clickCount = 0;

			@Override
			public void onClick(View v) {
				if (++clickCount == 5) {
					LoginEnvDialog d = new LoginEnvDialog(LoginEmailActivity.this);
					d.show();
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ELoginEnv pushApp = LoginHelper.getInstance().getPushAppLoginEnv();
							ELoginEnv centrex = LoginHelper.getInstance().getLoginInput().getLoginEnv();
							if (pushApp == ELoginEnv.PROD && centrex == ELoginEnv.PROD) {
								mTextViewEnv.setVisibility(View.GONE);
							} else {
								mTextViewEnv.setText("PushApp: " + pushApp.toString() + "/ As+: " + centrex);
								mTextViewEnv.setVisibility(View.VISIBLE);
							}
						}
					});
					clickCount = 0;
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume called");
		/* ***************** declarations ***************** */
		String username;
		String password;
		boolean showTestConnectionFailedPopup;
		// Cleared below whenever the automatic path is taken or a permission request was made;
		// otherwise a pending dial-in number produces the popup at the end.
		showTestConnectionFailedPopup=true;
		boolean isForceLoggedOut = false;
		super.onResume();
		//initialize phonenumber from intent.
		setUpPhoneNumberFlag();
		//populating username and password text.
		username = PreferenceHelper.getInstance().getStringPreference("username", null);
		password = PreferenceHelper.getInstance().getStringPreference("password", null);
		if(password == null)
		{
			password = PreferenceHelper.getInstance().getStringPreference("password_temp", null);
		}
		// A missing preference counts as force-logged-out, so on a fresh install the screen stays
		// up instead of logging in automatically.
		isForceLoggedOut = PreferenceHelper.getInstance().getBooleanPreference("isForceLoggedOut", true);
		RESTFulHelper.getInstance().setIsForceLoggedOut(isForceLoggedOut);
		// Setting the text fires the field watchers, which write the values back to "username" and
		// "password_temp".
		login_passtxt.setText(password);
		login_usertxt.setText(username);
		loggingInDialog= new ProgressDialog(LoginEmailActivity.this);
		loggingInDialog.setMessage(getString("logging_in_"));
		boolean termsAccepted = PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false);
		// Read back from the fields, so the values are trimmed and a null preference becomes "".
		username=login_usertxt.getText().toString().trim();
		password=login_passtxt.getText().toString().trim();
		
		/* ***************** Logic ***************** */
		if(!askedPermission)
		{
			// The automatic path needs accepted terms, a network connection and no forced logout;
			// if any is missing the form stays and the popup check below can fire.
			if (termsAccepted)
			{
				if(ConnectionHelper.getInstance().isConnected())
				{

					if (RESTFulHelper.getInstance()._isForceLoggedOut == true) {
						Log.i(TAG, "Force logout is true, showing login screen.");
					} else {
						if (RESTFulHelper.getInstance().isLogedIn())
						{
							// Logged in but not initialised only logs an error and leaves the form
							// showing.
							if (RESTFulHelper.getInstance()._isInit)
							{
								if (!isLoginIn) {
									//already logged in -> go to next screen.
									Log.d(TAG, "Logged in, sending to NGMainTabActivity");
									// FLAG_ACTIVITY_NEW_TASK with finish() replaces this screen;
									// isLoginIn stops a later onResume from starting the main tabs
									// again.
									Intent i = new Intent(this, NGMainTabActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
									finish();
									isLoginIn = true;
								}
							}
							else {
								Log.e(TAG, "Error: Client is not initialized.");
							}
						}
						else
						{
							//Try to login in.
							if (username != null && !username.equals("") && password != null && !password.equals("") && !isLoginIn) {
								login(username, password);
							}
						}
						showTestConnectionFailedPopup = false;
					}
				}
				else
				{
					Log.i(TAG, "Not connected to any network, showing login screen.");
				}
			}
		}
		else
		{
			showTestConnectionFailedPopup = false;
		}

		// Shown when a number came in through the intent but no automatic login or hand-off was
		// attempted, e.g. no network or a forced logout.
		if (LifeCycleHelper.getInstance().getIntentCallNumber() != null && showTestConnectionFailedPopup == true) {
			showPopupOnBadConnection(getString("trydialin") + ": " + LifeCycleHelper.getInstance().getIntentCallNumber()
					+ "\n" + getString("you_are_not_logged_in_"));
		}
	}

	public void showPopupOnBadConnection(String message)
	{
		// The neutral button only logs and closes the dialog, leaving the user on the form.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton(getString("trytologin"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Log.v(TAG, "try to login in");
			}
		});

		PackageManager pm = getPackageManager();
		// Dialling through the cell network is offered only on devices with telephony and when
		// READ_PHONE_STATE is granted.
		if(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
			&& LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			builder.setNegativeButton(getString("testconnectionpopupusecell"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Read again at click time, so the number reflects any intent handled since
					// the dialog was built.
					String number = LifeCycleHelper.getInstance().getIntentCallNumber();
					// add companynumber if centrex and number is extension.
					if (RESTFulHelper.getInstance().isCentrexLogin() && number.length() >= 3 && number.length() <= 5) {
						number = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + number;
					}
					// Cleared before dialling so the next onResume does not show the popup again
					// for the same number.
					LifeCycleHelper.getInstance().setIntentCallNumber(null);
					Log.d(TAG, "onClick dialer: " + number);
					// The statistic goes out one second later on a Timer thread, off the click
					// handler.
					new Timer().schedule(new TimerTask() //send stats after a delay.
					{
						@Override
						public void run() {
							PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "badconn usecellnologin");
						}
					}, 1000);
					Intent i = new Intent(Intent.ACTION_CALL);
					i.setData(Uri.fromParts("tel", number, null));
					// CALL_PHONE is checked separately from READ_PHONE_STATE; without it only a
					// toast is shown.
					if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						startActivity(i);
					} else {
						NotificationHelper.getInstance().toastNotify("Permission CALL_PHONE denied.");
					}
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Only reports an earlier Google sign-in with a toast; it does not affect the email login.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if(account != null)
		{
			NotificationHelper.getInstance().toastNotify("ALREADY GOOGLED LOGGEDIN");
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private void bindUIComponents()
	{
		// All views here are found through getIdentifier by name; a name missing from the layout
		// gives null and the listener calls below fail.
		this.login_usertxt = (EditText) findViewById(this.getResources().getIdentifier("login_usertxt", "id", this.getPackageName()));
		this.login_passtxt = (EditText) findViewById(this.getResources().getIdentifier("login_passtxt", "id", this.getPackageName()));
		// This reference is replaced in onCreate after this method returns.
		this.mImageView = (ImageView)findViewById(this.getResources().getIdentifier("welcome_triplet_logo", "id", this.getPackageName()));
		this.login_loginbtn = (Button) findViewById(this.getResources().getIdentifier("login_loginbtn", "id", this.getPackageName()));
		// pressing enterkey while in the usertxt moves cursor to passwordtxt
		this.login_usertxt.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				// onKey fires for both key down and key up; returning true for Enter consumes
				// both, so no newline is inserted and focus jumps to the password field.
				if(keyCode == KeyEvent.KEYCODE_ENTER)
				{
					login_passtxt.requestFocus();
					// The keyboard request is posted to the UI queue so it runs after the focus
					// change has been applied.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(login_passtxt, InputMethodManager.SHOW_IMPLICIT);
						}
					});
					return true;
				}
				return false;
			}
		});
		
		this.login_usertxt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count,
					int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable editable)
			{
				// Every edit is saved trimmed, so the "username" preference follows the field even
				// before a login is attempted.
				PreferenceHelper.getInstance().setPref("username", login_usertxt.getText().toString().trim());
			}
		});
		
		this.login_usertxt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasfocus)
			{
				// The logo is hidden while either field is focused and comes back only when
				// neither one is.
				if(hasfocus || login_passtxt.hasFocus())
				{
					mImageView.setVisibility(View.GONE);
				}
				else
				{
					mImageView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// pressing the enterkey while in the password box hides the keyboard
		this.login_passtxt.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_ENTER)
				{
					InputMethodManager in = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard without logging in; the login button is the only trigger.
					in.hideSoftInputFromWindow(view.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		this.login_passtxt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count,
										  int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Saved untrimmed to "password_temp", the fallback onResume uses when no password
				// has been saved.
				PreferenceHelper.getInstance().setPref("password_temp", login_passtxt.getText().toString());
			}
		});

		this.login_passtxt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasfocus)
			{
				if(hasfocus || login_usertxt.hasFocus())
				{
					mImageView.setVisibility(View.GONE);
				}
				else
				{
					mImageView.setVisibility(View.VISIBLE);
				}
			}
		});

		this.login_loginbtn.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v(TAG, "Logging in..");
				// Without a connection nothing is stored and only a toast is shown.
				if(ConnectionHelper.getInstance().isConnected())
				{
					String username=login_usertxt.getText().toString().trim();
					String password=login_passtxt.getText().toString().trim();

					//clear preferences when another user logs in.
					String oldUser = PreferenceHelper.getInstance().getStringPreference("username", null);
					// Switching to a different user wipes every preference first; doing it after
					// the writes below would also erase the new credentials.
					if(oldUser == null || !oldUser.equals(username))
					{
						PreferenceHelper.getInstance().clearPrefs();
					}
					PreferenceHelper.getInstance().setPref("username", username);
					PreferenceHelper.getInstance().setPref("password", password);
					// The temporary copy is dropped now that the real password is stored.
					PreferenceHelper.getInstance().clearPref("password_temp");

					//after login on push, update notification mode too.
					SIPHelper.getInstance().updateNotificationModeAfterLogin = true;
					PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
					RESTFulHelper.getInstance().setIsForceLoggedOut(false);
					// Unlike the automatic path, the button ignores isLoginIn, so a second tap
					// starts another login.
					login(username, password);
				}
				else
				{
					NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("you_are_not_connected_to_the_internet_please_connect_and_try_again_", "string", getPackageName()));
				}
			}
		});
		this.login_loginbtn.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

		this.login_forgotpassword = (TextView) findViewById(this.getResources().getIdentifier("login_forgotpassword", "id", this.getPackageName()));
		this.login_forgotpassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The popup gets the user name field so its statistics can include the typed name.
				displayPasswordPopup(LoginEmailActivity.this, login_usertxt);
			}
		});
		this.login_forgotpassword.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

		this.login_babytelversion = (TextView) this.findViewById(this.getResources().getIdentifier("login_babytelversion","id",this.getPackageName()));
		this.login_babytelversion.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		// Moving initial focus to the version label keeps both text fields unfocused, so the logo
		// stays visible and no keyboard opens at start.
		this.login_babytelversion.setFocusableInTouchMode(true);
		this.login_babytelversion.requestFocus();
	}
	
	private void setUpPhoneNumberFlag()
	{
		// A null data URI clears any dial-in number; the "nil" and chat branches below leave the
		// previous number in place.
		Uri dataUri = getIntent().getData();
		if (dataUri != null) {
			// The part after the scheme, e.g. "tel:**5551234" gives "**5551234".
			String flag = dataUri.getSchemeSpecificPart();
			Log.v(TAG, "flag: " + flag);
			if (flag != null && !flag.equals("nil")) {
				// The prefix "gotoChatNumber" is 14 characters long, so substring(14) keeps the
				// rest, e.g. "gotoChatNumber5551234" gives "5551234".
				if (flag.startsWith("gotoChatNumber")) {
					try {
						// remove the gotoChatNumber string
						LifeCycleHelper.getInstance().setIntentGotoChatNumber(flag.substring(14));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					// A leading "**" is dropped before the number is prepared, e.g. "**5551234"
					// becomes "5551234"; stripSeparators then removes dial separators.
					if (flag.startsWith("**")) {
						flag = flag.substring(2);
					}
					String number = PhoneHelper.getInstance().prepareForCall(flag);
					number = PhoneNumberUtils.stripSeparators(number);
					Log.v(TAG, "Detected number in intent: " + flag);
					LifeCycleHelper.getInstance().setIntentCallNumber(number);
				}


			}
			else
			{
				Log.v(TAG, "No number Detected in intent: " + flag);

			}
		}
		else
		{
			LifeCycleHelper.getInstance().setIntentCallNumber(null);
		}
	}

	/**
	 * The result is not returned; it arrives later through updateFromLogin, which must run after
	 * this.
	 */
	private void login(final String username, final String password)
	{
		// Set before the empty check, so an empty name or password leaves isLoginIn true and does
		// nothing else.
		isLoginIn = true;
		if (!username.equals("") && !password.equals(""))
		{
			PushAppHelper.getInstance().setDevEnv();
			SIPHelper.getInstance().setDevEnv();
			//check if ucaas lineid
			if(username.contains("."))
			{
				RESTFulHelper.getInstance().setUcaasEnv(LoginHelper.getInstance().getLoginInput().getLoginEnv());
				RESTFulHelper.getInstance().initUcaas(username, password);
				mFormattedUserName = username;
			}
			else
			{
				RESTFulHelper.getInstance().setDevEnv(LoginHelper.getInstance().getLoginInput().getLoginEnv());
				//check if centrex number
				if(username.contains("@"))
				{
					// The limit of 2 keeps any later "@" in the second part; "201@5145551234"
					// becomes extension "201" and account "5145551234", stored as
					// "5145551234,201".
					String[] userInfo = username.split("@", 2);
					RESTFulHelper.getInstance().init(userInfo[1], userInfo[0], password);
					mFormattedUserName = userInfo[1] + "," + userInfo[0];
				}
				else
				{
					RESTFulHelper.getInstance().init(username, password);
					mFormattedUserName = username;
				}
			}
			// Shown on the calling thread before the worker starts; the worker only closes it on
			// an exception, and updateFromLogin closes it otherwise.
			loggingInDialog.show();
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						String originalNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", "");
						// A user different from the last saved "mynumber" (default "") wipes the
						// app files directory, cached picture, chat model and user data, so
						// nothing carries over between accounts.
						if(!originalNumber.equals(mFormattedUserName))
						{
							File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir().getPath());
							UserHelper.clearCachedPicture();
							try{FileUtils.cleanDirectory(dir);
								ChatModelHelper.getInstance().clearModel();
								UserHelper.resetInstance();
							} catch (Exception e) {e.printStackTrace();}
						}
						//DO UCaaS login.
						LoginHelper.getInstance().getLoginInput().setUserID(username);
						LoginHelper.getInstance().getLoginInput().setPassword(password);
						// The version is sent with an "ac" prefix, e.g. "ac" plus the app version
						// name.
						LoginHelper.getInstance().getLoginInput().setAppVersion("ac" +LifeCycleHelper.getInstance().getAppVersionName());
						LoginHelper.getInstance().getLoginInput().setDeviceID(PhoneHelper.getInstance().getDeviceId());
						LoginHelper.getInstance().getLoginInput().setLanguageID(Locale.getDefault().getLanguage());
						// The input and push environment are saved before sending so they are
						// stored even when the send fails.
						LoginHelper.getInstance().serializeLoginInput();
						LoginHelper.getInstance().serializePushAppEnv();
						LoginHelper.getInstance().sendLoginUCaaS(LoginEmailActivity.this);
						//result arrives through updateFromLogin.
					}
					catch(Exception e)
					{
						Log.e(TAG, "Login error", e);
						dismissLoggingInDialog();
					}
					finally
					{
						// Runs once sendLoginUCaaS returns or throws, which can be before
						// updateFromLogin reports the result.
						isLoginIn = false;
					}
				}
			}.start();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back sends the user to the home activity instead of just closing this screen.
		LifeCycleHelper.getInstance().goToHomeActivity(this);
	}

	// ############### Helpers ###############
	/**Get the string with name*/
	public String getString(String name)
	{
		// getIdentifier returns 0 when no string has that name, which here yields the literal "Not
		// found" and an error log.
		int id = getResources().getIdentifier(name,"string",getPackageName());
		if(id != 0)
		{
			return this.getResources().getString(id);
		}
		else
		{
			Log.e(TAG, "Cannot find resource String: " + name);
			return "Not found";
		}
	}
	
	/**Get the id with name*/
	public int getID(String name, String type)
	{
		// Returns 0 when no resource matches the name and type.
		return this.getResources().getIdentifier(name,type,getPackageName());
	}
	protected String mFormattedUserName;
	protected TextView mHintTextView;
	protected ImageView mToolTipLogin;
	protected ImageView mImageViewUser;
	private TextView mTextViewEnv;
	/** The support popup of "Forgot password?" (also the first login screen's, with no user name field). */
	static void displayPasswordPopup(final Activity activity, final TextView login_usertxt)
	{
		
		// The popup is added straight to the window manager, not shown as a dialog, so only the OK
		// button's removeView takes it down.
		WindowManager wm = (WindowManager) activity.getSystemService(WINDOW_SERVICE);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup_password, null);
		((TextView)popupView.findViewById(R.id.title)).setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		((TextView)popupView.findViewById(R.id.desc1)).setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		((TextView)popupView.findViewById(R.id.title)).setTextColor(activity.getResources().getColor(R.color.black));
		((TextView)popupView.findViewById(R.id.desc1)).setTextColor(activity.getResources().getColor(R.color.black));
		// Reset for each new popup, so a link tapped in an earlier popup is not counted.
		mCallSupportClicked = false;
		TextView tv1 = (TextView)popupView.findViewById(R.id.desc1);
		Textoo.config(tv1)
				.addLinksHandler(new LinksHandler() {
					@Override
					public boolean onClick(View view, String s) {
						// Records that a link in the description was tapped; the OK button reads
						// it to choose which statistic to send.
						mCallSupportClicked = true;
						return false;
					}
				})
				.apply();
		Button okbutton = (Button)popupView.findViewById(R.id.migrateButton);
		okbutton.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		
		okbutton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				WindowManager wm = (WindowManager) activity.getSystemService(WINDOW_SERVICE);
				// The popup is removed first; the statistic is sent afterwards on its own thread
				// so the click handler does not wait on it.
				wm.removeView(popupView);
				if(mCallSupportClicked)
				{
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The null checks cover callers with no user name field, which send an
							// empty name, e.g. "forgotpassword dismiss " instead of
							// "forgotpassword dismiss user1".
							String username = (login_usertxt != null && login_usertxt.getText() != null) ? login_usertxt.getText().toString().trim() : "";
							PushAppHelper.getInstance().setDevEnv();
							PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), STATS_RESET_PASSWORD_CALL_SUPPORT+" "+username);
						}
					}).start();
				}
				else
				{
					new Thread(new Runnable() {
						@Override
						public void run() {
							String username = (login_usertxt != null && login_usertxt.getText() != null) ? login_usertxt.getText().toString().trim() : "";
							PushAppHelper.getInstance().setDevEnv();
							PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), STATS_RESET_PASSWORD_DISMISS+" "+username);
						}
					}).start();
				}
				
			}
		});
		
		// set the desired layout params to the popup
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,      // Width
			WindowManager.LayoutParams.WRAP_CONTENT,      // Height
			WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, // Z-Ordering
			0,                                            // Flags
			PixelFormat.TRANSLUCENT);                    // Pixel format
		
		// Centred over the activity and sized to its content; TYPE_APPLICATION_PANEL attaches it
		// to the activity's window.
		params.gravity=Gravity.CENTER;
		params.setTitle("Load Average");
		// add the popup view to the current activity
		wm.addView(popupView, params);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		// Only request code 1, the one sent by updateFromLogin, is handled; any other code is
		// ignored.
		switch (requestCode)
		{
			case 1:
			{
				//SEND BATTERYOPTIMIZATIONS STATS
				boolean granted = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionignorebatteryoptimizations "+granted);

				//SEND CONTACTS STATS
				granted = grantResults.length > 1 && (grantResults[1] == PackageManager.PERMISSION_GRANTED);
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissioncontact "+granted);

				//SEND MICROPHONE STATS
				granted = grantResults.length > 2 && (grantResults[2] == PackageManager.PERMISSION_GRANTED);
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionmicrophone "+granted);

				// After the stats, routing matches updateFromLogin: main tabs when onboarding
				// counts as shown (missing preference means shown), otherwise onboarding.
				if(ConnectionHelper.getInstance().isConnected())
				{
					if(PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true))
					{
						PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
						PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
						Intent i = new Intent(getApplicationContext(), NGMainTabActivity.class);
						i.putExtra("FIRST_LOGIN", true);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						Log.v(TAG, "Logged in");
						LifeCycleHelper.getInstance().startTimerTestConnection();
						finish();
					}
					else
					{
						//Set notification mode off and incoming call notifications on via push.
						try
						{
							if(PhoneHelper.getInstance().getDeviceId() != null)
							{
								// Two commands built from the device id, e.g. "setNotificationMode
								// <device> off" and "setIncomingCallsNotifications <device> <vmid>
								// on"; with no "vmid" preference the text "null" is sent in its
								// place.
								String notificationmode="setNotificationMode "+PhoneHelper.getInstance().getDeviceId()+" off";
								String vmNotificationMode="setIncomingCallsNotifications "+ PhoneHelper.getInstance().getDeviceId()+" "+PreferenceHelper.getInstance().getStringPreference("vmid", null)+" on";
								ExecuteCommandsTask act = new ExecuteCommandsTask(null, null);
								act.execute(new String[]{ notificationmode, vmNotificationMode});
							}
						}
						catch(Exception ex)
						{
							// A failure only logs; the user still goes to onboarding.
							Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
						}
						PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
						PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
						Intent i = new Intent(getApplicationContext(), OnboardingMain.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();
					}
				}
				else
				{
					NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("you_are_not_connected_to_the_internet_please_connect_and_try_again_", "string", getPackageName()));
				}
			}
			break;
		}
	}

	/**
	 * Closes the "logging in" progress dialog on the UI thread, from any thread.
	 */
	private void dismissLoggingInDialog()
	{
		// Posted to the UI thread so it can be called from the login worker or the callback;
		// exceptions from dismissing are printed and ignored.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					loggingInDialog.dismiss();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void finishLogin() {

	}

	@Override
	public void updateFromLogin(Boolean loggedIn)
	{
		if(loggedIn)
		{
			// Login results are read from LoginHelper, not from the callback argument, which only
			// says success or failure.
			LoginDatas loginDatas = LoginHelper.getInstance().getLoginDatas();
			LoginInput loginInput = LoginHelper.getInstance().getLoginInput();
			LoginHelper.getInstance().setResultLoginLOGGED_IN();

			// For a non-UCaaS login, RESTFulHelper is set up again from the returned account data;
			// account types other than CENTREX or RESIDENTIAL are not set up again here.
			if(!UCaaSHelper.getInstance().isLoggedInUCaaS())
			{
				RESTFulHelper.getInstance().synchronizeOPNNumbers();
				RESTFulHelper.getInstance().serializeASPlusData();

				if(loginDatas.getAccountType().equals(EAccountType.CENTREX))
				{
					RESTFulHelper.getInstance().init(loginDatas.getMainAccountNumber(), loginDatas.getExtension(), loginInput.getPassword());
				}
				else if(loginDatas.getAccountType().equals(EAccountType.RESIDENTIAL))
				{
					RESTFulHelper.getInstance().init(loginDatas.getMainAccountNumber(), loginInput.getPassword());
				}
			}
			else
			{
				RESTFulHelper.getInstance().initUcaas(loginInput, loginDatas);
			}

			// SIP settings must be applied before SIP is activated and push registration is done.
			SIPHelper.getInstance().setSIPPreferences(loginDatas);
			RESTFulHelper.getInstance().loadCompanyDirectory();
			SIPHelper.getInstance().activateSIP();
			SIPHelper.getInstance().registerPushApp();
			//reinit UserHelper with new data.
			UserHelper.getInstance();
			// login is successful
			dismissLoggingInDialog();
			// Permissions are requested at most once per app version, and not at all once contacts
			// access is granted; either condition goes straight to the next screen.
			if(LifeCycleHelper.getInstance().getAppVersionName().equals(PreferenceHelper.getInstance().getStringPreference("PERMISSION_APPVERSION_LAST_ASKED", "")) ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			{
				if(PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true))
				{
					PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
					PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
					Intent i = new Intent(getApplicationContext(), NGMainTabActivity.class);
					i.putExtra("FIRST_LOGIN", true);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					Log.v(TAG, "Logged in");
					LifeCycleHelper.getInstance().startTimerTestConnection();
					finish();
				}
				else
				{
					//Set notification mode off and incoming call notifications on via push.
					try
					{
						if(PhoneHelper.getInstance().getDeviceId() != null)
						{
							String notificationmode="setNotificationMode "+PhoneHelper.getInstance().getDeviceId()+" off";
							String vmNotificationMode="setIncomingCallsNotifications "+ PhoneHelper.getInstance().getDeviceId()+" "+PreferenceHelper.getInstance().getStringPreference("vmid", null)+" on";
							ExecuteCommandsTask act = new ExecuteCommandsTask(null, null);
							act.execute(new String[]{ notificationmode, vmNotificationMode});
						}
					}
					catch(Exception ex)
					{
						Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
					}
					PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
					PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
					Intent i = new Intent(getApplicationContext(), OnboardingMain.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
				}
			}
			else
			{
				// The version is recorded before the request, so a denial is not asked again until
				// the app version changes.
				PreferenceHelper.getInstance().setPref("PERMISSION_APPVERSION_LAST_ASKED", LifeCycleHelper.getInstance().getAppVersionName());
				askedPermission = true;
				// The request code 1 and this array order must match the indexes read in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_PHONE_STATE}, 1);
			}
		}
		else
		{
			//bad login
			//show toast
			boolean networkconnected = false;
			try
			{
				ConnectivityManager manager =
						(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeInfo = manager.getActiveNetworkInfo();
				// A missing service or no active network counts as not connected, which picks the
				// no-connection message below.
				networkconnected = (activeInfo != null && activeInfo.isConnected());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			// The dialog is closed before the toast in both failure cases.
			dismissLoggingInDialog();

			if(networkconnected)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Toasts are posted to the UI thread because the callback thread is not
						// fixed here.
						NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_badlogin", "string", getPackageName()), Toast.LENGTH_LONG);
					}
		
				});
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_login_noconnection", "string", getPackageName()), Toast.LENGTH_LONG);
					}
				});
			}
			Log.e(TAG, "Bad login(DEVPROV)");
		}
	}

	@Override
	public NetworkInfo getActiveNetworkInfo() {
		// Gives the login code the current network state; it is null when no network is active.
		return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	@Override
	public void onProgressUpdate(int progressCode, int percentComplete) {

	}
}
