/*
 * Lets the user pick two environments, one for the login input and one for the push app, in two
 * radio groups that start on the values LoginHelper holds. OK reads the checked buttons back into
 * LoginHelper, serializes both values and closes the dialog, while Cancel only closes it. The
 * layout and strings are looked up by resource name at run time.
 */
package com.cytanex.android.softphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.softphone.json.ELoginEnv;

public class LoginEnvDialog extends Dialog {

	 /**
	  * Bound in onCreate and read later by the OK listener, so these are only usable once the
	  * dialog has been created.
	  */
	 private RadioButton mRadioAsProd;
	 private RadioButton mRadioAsDev;
	 private RadioButton mRadioAsStage;
	 private RadioButton mRadioPushappProd;
	 private RadioButton mRadioPushappStage;
	 private RadioButton mRadioPushappDev;
	 private RadioButton mRadioPushappNetem;
		
	 private TextView mOkText;
	 private TextView mCancelText;

	public LoginEnvDialog(Context context) {
		super(context);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getID("layout","login_env_dialog"));
		
		mRadioAsProd = (RadioButton) findViewById(R.id.radioAsProd);
	 	mRadioAsDev = (RadioButton) findViewById(R.id.radioAsDev);
	    mRadioAsStage = (RadioButton) findViewById(R.id.radioAsStage); 
	    mRadioPushappProd = (RadioButton) findViewById(R.id.radioPushappProd);
	    mRadioPushappStage = (RadioButton) findViewById(R.id.radioPushappStage);
	    mRadioPushappDev = (RadioButton) findViewById(R.id.radioPushappDev);
	    mRadioPushappNetem = (RadioButton) findViewById(R.id.radioPushappNetem);
    
	    // Preselects the push app group, where each of the four values has its own button.
	    ELoginEnv pushAppLoginEnv = LoginHelper.getInstance().getPushAppLoginEnv();

        switch (pushAppLoginEnv) {
           case DEV: mRadioPushappDev.setChecked(true);
               break;
           case PROD: mRadioPushappProd.setChecked(true);
               break;
            case STAGE: mRadioPushappStage.setChecked(true);
            	break;
            case NETEM: mRadioPushappNetem.setChecked(true);
                break;
        }
	     
        
	    // Only DEV, PROD and STAGE have a button in this group, so a stored NETEM leaves the group
	    // unchecked.
	    ELoginEnv loginEnv = LoginHelper.getInstance().getLoginInput().getLoginEnv();
        
        switch (loginEnv) {
           case DEV: mRadioAsDev.setChecked(true);
               break;
           case PROD: mRadioAsProd.setChecked(true);
               break;
            case STAGE: mRadioAsStage.setChecked(true);
        }
        
        
        mOkText = (TextView) findViewById(R.id.okText);
        mOkText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// The first checked button wins, in the order DEV, STAGE, PROD; if none is
            	// checked, the login input keeps its previous environment.
            	if(mRadioAsDev.isChecked())
                    LoginHelper.getInstance().getLoginInput().setLoginEnv(ELoginEnv.DEV); 
            	else if(mRadioAsStage.isChecked()) 
            		LoginHelper.getInstance().getLoginInput().setLoginEnv(ELoginEnv.STAGE);
            	else if(mRadioAsProd.isChecked()) 
            		LoginHelper.getInstance().getLoginInput().setLoginEnv(ELoginEnv.PROD);

                if(mRadioPushappDev.isChecked()) 
                    LoginHelper.getInstance().setPushAppLoginEnv(ELoginEnv.DEV);
                else if(mRadioPushappStage.isChecked()) 
                    LoginHelper.getInstance().setPushAppLoginEnv(ELoginEnv.STAGE);
                else if(mRadioPushappProd.isChecked())
                    LoginHelper.getInstance().setPushAppLoginEnv(ELoginEnv.PROD);
                else if(mRadioPushappNetem.isChecked())
                    LoginHelper.getInstance().setPushAppLoginEnv(ELoginEnv.NETEM);
                
                // Both values are persisted only after they have been set, so each file holds the
                // new choice.
                LoginHelper.getInstance().serializeLoginInput();
            	LoginHelper.getInstance().serializePushAppEnv();
            
       		 dismiss();
            }
        });
        
        mCancelText = (TextView) findViewById(R.id.cancelText);
        mCancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

               // LoginHelper is left untouched, so any radio changes are discarded.
               dismiss();
            }
        });
	    }
	
	/**
	 * getIdentifier returns 0 for an unknown name, which yields the literal "Not found" instead of
	 * an exception.
	 */
	public String getString(String resName) { 
		 int id = getContext().getResources().getIdentifier(resName, "string", getContext().getPackageName());
    	 if (id == 0) 
    		 return "Not found"; 
    	 return getContext().getResources().getString(id); 
	} 
	
	/**
	 * Returns 0 when no resource of that type and name exists in the app package.
	 */
	public int getID(String type,String resName) { 
		 int id = getContext().getResources().getIdentifier(resName, type, getContext().getPackageName());
	     return id; 
	} 
	

}
