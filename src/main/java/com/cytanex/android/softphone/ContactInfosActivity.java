package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.chat.ChatUCaaSDialogActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.CommandsCallback;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Details of a phone-book or company-directory contact, given by extra "contactid" or, from a
 * chat, "contactNumber": its numbers, each to call or to chat with.
 */
public class ContactInfosActivity extends AppCompatActivity implements CommandsCallback<ArrayList<String>> {
    public static final String TAG = "ContactInfos";

    public static final String TAG_INTENT_CONTACTID = "contactid";
    public static final String TAG_INTENT_CONTACTNUMBER = "contactNumber";

    protected ProgressBar mLoadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "contact_infos"));
        try {
            Toolbar myToolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);
            myToolbar.setTitleTextColor(getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ico_back_arrow_white));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String contactId = getIntent().getStringExtra(TAG_INTENT_CONTACTID);
        String contactNumber = getIntent().getStringExtra(TAG_INTENT_CONTACTNUMBER);
        if (contactId == null && contactNumber != null) {
            contactId = PhoneHelper.getInstance().searchIdByNumber(contactNumber);
        }
        ContactEntry contact = PhoneHelper.getInstance().getContactEntryFromId(contactId);
        if (contact == null && contactNumber != null) {
            // A number no contact has: shown by itself
            contact = new ContactEntry(contactNumber, RBBUtils.formatPhoneNumber(contactNumber), new PhoneEntry(contactNumber, contactNumber));
        }
        if (contact == null) {
            finish();
            return;
        }

        TextView name = (TextView) findViewById(getID("id", "contact_name"));
        name.setText(contact.getDisplayName());
        name.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        mLoadingProgressBar = (ProgressBar) findViewById(getID("id", "progressBar_loading"));

        String firstNumber = contact.getPhoneNumbers().isEmpty() ? "" : contact.getPhoneNumber(0).getPhoneNumber();
        if (contact.getId().startsWith("x") && firstNumber.length() < 6) {
            firstNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + firstNumber;
        }
        RBBUtils.applyUserPicture(this,
                (CircleImageView) findViewById(getID("id", "contactPhoto")),
                (CardView) findViewById(getID("id", "contact_cardView")),
                (TextView) findViewById(getID("id", "contactExtension")),
                firstNumber);

        LinearLayout numbersLayout = (LinearLayout) findViewById(getID("id", "phoneNumbersLayout"));
        for (PhoneEntry phoneEntry : contact.getPhoneNumbers()) {
            numbersLayout.addView(buildNumberRow(contact, phoneEntry, numbersLayout));
        }
    }

    /**
     * A row with the number's label and text, a call button and a chat button.
     */
    private View buildNumberRow(ContactEntry contact, PhoneEntry phoneEntry, LinearLayout parent) {
        View row = LayoutInflater.from(this).inflate(getID("layout", "contact_infos_phone"), parent, false);
        String number = phoneEntry.getPhoneNumber();
        // Company extensions are dialled and texted as "<company number>,<extension>"
        if (contact.getId().startsWith("x") && number.length() < 6 && !number.startsWith("*")) {
            number = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + number;
        }
        final String finalNumber = number;
        ((TextView) row.findViewById(getID("id", "phone_label"))).setText(contact.getPhoneLabel(phoneEntry.getPhoneNumber()));
        ((TextView) row.findViewById(getID("id", "phone_number"))).setText(RBBUtils.formatPhoneNumber(phoneEntry.getPhoneNumber()));

        row.findViewById(getID("id", "call_icon")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIPHelper.getInstance().setLastCallInitFrom("contactinfo");
                PhoneHelper.getInstance().preCallIntent(finalNumber, ContactInfosActivity.this);
            }
        });
        ((ImageView) row.findViewById(getID("id", "text_icon"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingProgressBar.setVisibility(View.VISIBLE);
                // Same commands as the dial pad's chat button: a UCaaS line or a direct message
                if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                    ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", new String[]{"ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(finalNumber)});
                } else {
                    ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", new String[]{"conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + PhoneHelper.getInstance().getCleanNumber(finalNumber)});
                }
            }
        });
        return row;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateFromCommands(String command, ArrayList<String> datas) {
        mLoadingProgressBar.setVisibility(View.GONE);
        if (datas == null || datas.size() == 0) {
            NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
        } else if (command.equals("COMMAND_KEY_OPEN")) {
            String commandResult = datas.get(0).trim();
            if (!commandResult.startsWith("error")) {
                Intent chatIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), UCaaSHelper.getInstance().isLoggedInUCaaS() ? ChatUCaaSDialogActivity.class : ChatDialogActivity.class);
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chatIntent.putExtra("ConversationID", commandResult);
                try {
                    ConversationHelper.getInstance().openConversation(commandResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(chatIntent);
                finish();
            } else {
                RBBUtils.manageServerError(commandResult);
            }
        }
    }

    @Override
    public void finishCommands() {
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
