package com.cytanex.android.softphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.SIPHelper;

/**
 * Help: call the support line, or open the help pages in the browser.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "help"));
        findViewById(getID("id", "help_call")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIPHelper.getInstance().setLastCallInitFrom("help");
                PhoneHelper.getInstance().preCallIntent(getString(getID("string", "help_number")), HelpActivity.this);
            }
        });
        findViewById(getID("id", "help_web")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(getID("string", "help_url")))));
            }
        });
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
