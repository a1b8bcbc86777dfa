package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.chat.NewChatGroupActivity;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.softphone.chat.model.UIChatContact;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.CommandsCallback;
import com.cytanex.android.util.network.ExecuteCommandsFragment;
import com.cytanex.android.util.network.LoadConvPropertiesCallback;
import com.cytanex.android.util.network.LoadConvPropertiesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a group conversation (extra "TAG_INTENT_CONVID"): its name and its members. They
 * are loaded again from the server when the screen opens, when a channel push arrives and after
 * a change made here: the name edited in place ("channel setName"), members added through
 * NewChatGroupActivity (extra "currMembers" = the current numbers joined by '&') and a member
 * removed by a long press ("channel removeParticipant").
 */
public class ConversationInfosActivity extends AppCompatActivity implements LoadConvPropertiesCallback, CommandsCallback<ArrayList<String>> {

    private static final int REQUEST_ADD_PEOPLE = 1;

    private String mConversationID;
    private TextView mTextViewName;
    private ArrayAdapter<String> mMembersAdapter;
    private List<String> mMembers = new ArrayList<>();
    private List<String> mMemberNumbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "conversation_infos"));

        mConversationID = getIntent().getStringExtra("TAG_INTENT_CONVID");

        try {
            Toolbar toolbar = findViewById(getID("id", "my_toolbar"));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTextViewName = findViewById(getID("id", "conversationInfosName"));
        ListView listView = findViewById(getID("id", "conversationInfosMembers"));
        mMembersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mMembers);
        listView.setAdapter(mMembersAdapter);

        mTextViewName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().toString().trim().length() > 0) {
                    sendChannelCommand("setName", v.getText().toString().trim());
                }
                return false;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                sendChannelCommand("removeParticipant", mMemberNumbers.get(position));
                return true;
            }
        });

        LoadConvPropertiesFragment.getInstance(getSupportFragmentManager(), mConversationID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeCycleHelper.getInstance().setConversationInfosActivity(this);
        refreshUI();
    }

    @Override
    protected void onDestroy() {
        if (LifeCycleHelper.getInstance().getConversationInfosActivity() == this) {
            LifeCycleHelper.getInstance().setConversationInfosActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getID("menu", "conversation_infos_menu"), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == getID("id", "action_group_add")) {
            Intent intent = new Intent(this, NewChatGroupActivity.class);
            intent.putExtra("currMembers", String.join("&", mMemberNumbers));
            intent.putExtra("TAG_INTENT_CONVID", mConversationID);
            startActivityForResult(intent, REQUEST_ADD_PEOPLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_PEOPLE && resultCode == RESULT_OK) {
            LoadConvPropertiesFragment.getInstance(getSupportFragmentManager(), mConversationID);
        }
    }

    /**
     * "channel <action> <deviceId> <vmid> <channelId> <argument>"; the reply reloads the properties.
     */
    private void sendChannelCommand(String action, String argument) {
        if (!ConnectionHelper.getInstance().isConnected()) {
            NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
            return;
        }
        String command = "channel " + action + " " + PhoneHelper.getInstance().getDeviceId() + " "
                + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " " + argument;
        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_PEOPLE", new String[]{command});
    }

    @Override
    public void updateFromCommands(String commandKey, ArrayList<String> result) {
        if (result != null && result.size() == 1 && !result.get(0).trim().startsWith("error")) {
            LoadConvPropertiesFragment.getInstance(getSupportFragmentManager(), mConversationID);
        } else if (result != null && result.size() > 0) {
            RBBUtils.manageServerError(result.get(0).trim());
        } else {
            NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
        }
    }

    @Override
    public void finishCommands() {
    }

    /**
     * Shows the conversation's name and members as the model holds them now; may be called from
     * any thread.
     */
    public void refreshUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AUIConversation conversation = ChatModelHelper.getInstance().getAUIConversation(mConversationID);
                mMembers.clear();
                mMemberNumbers.clear();
                if (conversation != null) {
                    mTextViewName.setText(conversation.getConversationName());
                    if (conversation instanceof UIChannel) {
                        for (UIChatContact contact : ((UIChannel) conversation).getUiChatContactList()) {
                            mMembers.add(contact.getContactName());
                            mMemberNumbers.add(contact.getContactNumber());
                        }
                    }
                }
                mMembersAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connmgr.getActiveNetworkInfo();
    }

    @Override
    public void updateFromConvProperties(Boolean success, String convId) {
        if (success != null && success) {
            refreshUI();
        }
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
