/*
 * Shows an onboarding screen that asks for a cell number, limits the field to 10 digits, or 11
 * when the text starts with "1" or "+1", and checks the number before opening CallOPNDialog.
 * Skipping opens the main tab screen and appends the stored user name, normalized, to a
 * semicolon-separated list under the OPN_ONBOARDING preference. Each creation records when the
 * screen was shown and sets CLICK_ON_LATER_OPN. Views and strings are looked up by resource name
 * through getID.
 */
package com.cytanex.android.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.opn.CallOPNDialog;
import com.cytanex.android.util.RBBConstants;

public class OPNOnboardingActivity extends AppCompatActivity{
	
	private Button mButtonDoneOPN;
	private Button mButtonSkipOPN;
	private EditText mCellEditText;
	
	

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(getID("layout", "opnonboarding"));
	    
	    // Written each time onCreate runs, with the time stored as a decimal string.
	    PreferenceHelper.getInstance().setPref("LAST_SHOW_OPN", "" + System.currentTimeMillis());
	    PreferenceHelper.getInstance().setPref("CLICK_ON_LATER_OPN", true);

	    mButtonDoneOPN = (Button) findViewById(getID("id", "buttonDoneOPN"));
	    mButtonDoneOPN.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
	    
        mButtonSkipOPN = (Button) findViewById(getID("id","buttonSkipOPN"));
        mButtonSkipOPN.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        
        mCellEditText = (EditText) findViewById(getID("id","cellEditText"));


	    // The versionX string serves as a format pattern, filled with the app version name.
	    String version_ = String.format(getResources().getString(getID("string", "versionX")), LifeCycleHelper.getInstance().getAppVersionName());
	    
	    TextView versionTV = (TextView) findViewById(getID("id","welcome_babytelversion"));
	    versionTV.setText(version_);
        
        TextView gotnumbers_title = (TextView) findViewById(getID("id","gotnumbers_title"));
        gotnumbers_title.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
        
        TextView gotnumbers_desc = (TextView) findViewById(getID("id","gotnumbers_desc"));
        gotnumbers_desc.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
        
        TextView cellTitle = (TextView) findViewById(getID("id","cellTitle"));
        cellTitle.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);
        
	    mButtonSkipOPN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
            	PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
              	// The activity is started from the application context, which is why NEW_TASK is
              	// set.
              	Intent intent = new Intent(getApplicationContext(), NGMainTabActivity.class);
              	intent.putExtra("FIRST_LOGIN", true);
              	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            	startActivity(intent);
            	// finish only schedules the close, so the bookkeeping below still runs in this
            	// click.
            	finish();
            	
            	String username = PreferenceHelper.getInstance().getStringPreference("username", null);
            	if (username == null) return; // a Google sign-in stores no user name: nothing to record
            	
            	// A single leading "@" is removed only when something follows it.
            	if (username.startsWith("@"))
            		if (username.length() > 1)
            			username = username.substring(1);
            	
            	// "@@@" is tested before "@@" and "@" because a name ending in "@@@" also ends in
            	// the shorter ones, and only one suffix is removed. Example: "@user@host@@" loses
            	// its leading "@" and then "@@", giving "user@host", which is stored as
            	// "host,user".
            	if (username.endsWith("@@@")) { 
            		if (username.length() > 1)
            			username = username.substring(0, username.length() - 3);
            	} else if (username.endsWith("@@")) {
            		if (username.length() > 1)
                		username = username.substring(0, username.length() - 2);
            	} else if (username.endsWith("@")) {
            		if (username.length() > 1)
                		username = username.substring(0, username.length() - 1);
            	}
            	
            	// Store as "domain,user"
            	if (username.contains("@")) {
            		// The limit of 2 splits at the first "@" only, so any later "@" stays in the
            		// domain part.
            		String[] parts = username.split("@",2);
        			
        			username = parts[1] + "," + parts[0];
            	}
            	
            	// Each skip appends "entry;" to the existing list, so repeated skips for the same
            	// account add repeated entries.
            	String OPN_ONBOARDING_KEY_CELL = PreferenceHelper.getInstance().getStringPreference("OPN_ONBOARDING", "");
            	
            		OPN_ONBOARDING_KEY_CELL += username + ";";
            	
            	PreferenceHelper.getInstance().setPref("OPN_ONBOARDING", OPN_ONBOARDING_KEY_CELL);
            	
               
            }
        });
	    
	    mButtonDoneOPN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Counts non-digit characters, so the length minus this count is the number of
            	// digits.
            	char[] cellEditTextContent = mCellEditText.getText().toString().toCharArray();
            	int c = 0;
            	for (char s: cellEditTextContent) {
            		if (!Character.isDigit(s))
            			c++;
            	}
            	
            	// Rejects fewer than 10 digits, or fewer than 11 when the text starts with "1".
            	// Example: "(514) 555-1234" has 10 digits and no leading "1", so it passes, while
            	// "1 514 555 123" starts with "1" and has 10, so the alert shows.
            	if ((mCellEditText.getText().toString().startsWith("1") && mCellEditText.getText().length() - c < 11) || mCellEditText.getText().length() - c < 10) {	
            		AlertDialog.Builder builder = new AlertDialog.Builder(OPNOnboardingActivity.this);
                	builder.setTitle(getID("string","opn_incorrect_number_title"))
                    	.setMessage(getID("string","opn_incorrect_number_message"))
                    	.setCancelable(false)
                    	.setPositiveButton(getID("string","opn_incorrect_number_gotit"), new DialogInterface.OnClickListener() {
                    		// The button only closes the dialog, and the user stays on this screen
                    		// to correct the number.
                    		public void onClick(DialogInterface dialog, int id) {}
                    	});
                	AlertDialog alert = builder.create();
                	alert.show();
                	
            	}	else {
            		CallOPNDialog callOPNDialogWelcome = new CallOPNDialog();
                	callOPNDialogWelcome.setParentActivity(OPNOnboardingActivity.this);
            		// The raw text, formatting included, is passed on under the label key
            		// "cellLabelId".
            		callOPNDialogWelcome.setOPNValues("cellLabelId",mCellEditText.getText().toString());
            	
            		callOPNDialogWelcome.show(getSupportFragmentManager(), "CALLOPN");
            	}
            	
              	
                
		        }
        });
        
	    
	    // Formats the number as it is typed, and the listener below then caps the digit count.
	    mCellEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	    mCellEditText.addTextChangedListener(new TextWatcher() {
	    	
	    	@Override
            public void afterTextChanged(Editable s) {
	    	}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
          	  // Removed while it edits the text, so its own setText does not call it again; it is
          	  // added back at the end.
          	  mCellEditText.removeTextChangedListener(this);
                  
              char[] listNumber = s.toString().toCharArray();
              int c = 0;
              for (char digit: listNumber) {
            	  if (Character.isDigit(digit))
            		  c++;
              }
              
              // Drop trailing characters when the number has too many digits
              if (s.toString().startsWith("1") || s.toString().startsWith("+1")) {
              	// The limits are 11 digits with a leading "1" or "+1" and 10 otherwise. The
              	// characters removed are the last ones in the text, not the ones at the cursor,
              	// and the cursor then moves to the end.
              	if (c > 11) {
             		mCellEditText.setText(trimToDigits(s, c, 11));
             		mCellEditText.setSelection(mCellEditText.getText().length());
             	}
              } else {
              	if (c > 10) {
              		mCellEditText.setText(trimToDigits(s, c, 10));
              		mCellEditText.setSelection(mCellEditText.getText().length());
              	}
              }
              
              mCellEditText.addTextChangedListener(this);
            }
        });
	    
	}
	
	/**
	 * Walks back from the end, dropping characters and counting each digit dropped, until at most
	 * max digits remain. Example: "1 514 555 12345" has 12 digits with a max of 11, and removing
	 * the final "5" leaves 11, so "1 514 555 1234" is returned. Non-digits met on the way are
	 * dropped too.
	 */
	private static CharSequence trimToDigits(CharSequence s, int digits, int max) {
		int end = s.length();
		while (digits > max && end > 0) {
			end--;
			if (Character.isDigit(s.charAt(end)))
				digits--;
		}
		return s.subSequence(0, end);
	}
	
	/**
	 * Returns "Not found" when the app package has no string of that name.
	 */
	public String getString(String resName) { 
		 int id = getResources().getIdentifier(resName, "string", getPackageName());
    	 if (id == 0) 
    		 return "Not found"; 
    	 return getResources().getString(id); 
	} 
	
	public int getID(String type,String resName) { 
		int id = getResources().getIdentifier(resName, type, getPackageName());
    	return id; 
	} 

	/**
	 * The default handling is not called, so the back key does not close this screen.
	 */
	@Override
	public void onBackPressed() {
	
	}
}
