package com.cytanex.android.softphone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.PreferenceHelper;

import java.util.Locale;

/**
 * Terms screen SplashActivity opens while isTermsAccepted is false. Accepting stores it and goes on
 * to LoginActivity, as the end of the intro pager does; declining leaves the app.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(getID("layout", "tc_priv"));

        // Same terms pages as AboutActivity shows.
        WebView tcPrivWv = findViewById(getID("id", "tc_priv"));
        if (Locale.getDefault().getLanguage().toLowerCase().contains("fr")) {
            tcPrivWv.loadUrl("file:///android_asset/tcpriv_fr.html");
        } else {
            tcPrivWv.loadUrl("file:///android_asset/tcpriv_en.html");
        }

        Button acceptButton = findViewById(getID("id", "accept"));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginIntent);
                finish();
            }
        });

        Button doNotAcceptButton = findViewById(getID("id", "donotaccept"));
        doNotAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
