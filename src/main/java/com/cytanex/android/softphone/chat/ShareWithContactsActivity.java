package com.cytanex.android.softphone.chat;

import android.os.Bundle;

import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

/**
 * Shares straight to the number of a direct-share shortcut (extra "CONTACT_PHONE_NUMBER"): opens
 * the direct conversation with it, then sends the shared content as ShareWithConvActivity does.
 */
public class ShareWithContactsActivity extends ShareWithConvActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLoading();

        String number = getIntent().getStringExtra("CONTACT_PHONE_NUMBER");
        String command;
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            command = "ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                    + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + number;
        } else {
            command = "conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + number;
        }
        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", new String[]{command});
    }
}
