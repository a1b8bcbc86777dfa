package com.cytanex.android.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cytanex.android.softphone.ucaas.UCaaSHelper;

/**
 * Settings of a UCaaS user: the settings hub without the account row (the account lives in the
 * UCaaS service), with the UCaaS profile and the settings of the current line instead.
 */
public class SettingsUCaaSActivity extends SettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(getID("id", "layout_settingsAccount")).setVisibility(View.GONE);

        View layoutProfile = findViewById(getID("id", "layout_settingsProfile"));
        layoutProfile.setVisibility(View.VISIBLE);
        layoutProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), ProfileUCaaSActivity.class));
            }
        });

        View layoutLine = findViewById(getID("id", "layout_settingsLine"));
        if (UCaaSHelper.getInstance().getCurrentPhoneNumberContext() != null) {
            layoutLine.setVisibility(View.VISIBLE);
            layoutLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), PhoneNumberSettingsActivity.class);
                    intent.putExtra("PHONECONTEXTID_INTENT", UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber());
                    startActivity(intent);
                }
            });
        }
    }
}
