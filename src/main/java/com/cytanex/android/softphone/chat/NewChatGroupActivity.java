package com.cytanex.android.softphone.chat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.CommandsCallback;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import java.util.ArrayList;

/**
 * Creates a group conversation (extra "currMembers" = "CREATE") with the picked members:
 * "channel create <deviceId> <vmid> <number>&<number>...", members joined by '&' as in the
 * channel pushes. The reply is the new channel's id; its conversation opens and this screen
 * returns RESULT_OK. With other "currMembers" (the channel's members, from ConversationInfosActivity)
 * the picked members join the channel of extra "TAG_INTENT_CONVID":
 * "channel addParticipant <deviceId> <vmid> <channelId> <number>&<number>...", then RESULT_OK.
 */
public class NewChatGroupActivity extends ChatGroupActivity implements CommandsCallback<ArrayList<String>> {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_group_create_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_group_create) {
            createGroup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createGroup() {
        if (!ConnectionHelper.getInstance().isConnected()) {
            NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
            return;
        }
        StringBuilder members = new StringBuilder();
        for (ContactEntry contact : mSelectedContacts) {
            if (contact.getPhoneNumber(0) != null && contact.getPhoneNumber(0).getPhoneNumber() != null) {
                if (members.length() > 0) {
                    members.append("&");
                }
                members.append(PhoneHelper.getInstance().getCleanNumber(contact.getPhoneNumber(0).getPhoneNumber()));
            }
        }
        if (members.length() == 0) {
            return;
        }
        if (!"CREATE".equals(getIntent().getStringExtra("currMembers"))) {
            String command = "channel addParticipant " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                    + getIntent().getStringExtra("TAG_INTENT_CONVID") + " " + members;
            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_PEOPLE", new String[]{command});
            return;
        }
        String command = "channel create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + members;
        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_CREATE_CHANNEL", new String[]{command});
    }

    @Override
    public void updateFromCommands(String commandKey, ArrayList<String> result) {
        if (commandKey.equals("COMMAND_KEY_CREATE_CHANNEL")) {
            if (result != null && result.size() != 0) {
                String conversationID = result.get(0).trim();
                if (conversationID.startsWith("error")) {
                    RBBUtils.manageServerError(conversationID);
                } else {
                    try {
                        ChatModelHelper.getInstance().holdConversation(conversationID, true);
                        ConversationHelper.getInstance().openConversation(conversationID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(this, ChatGroupDialogActivity.class);
                    intent.putExtra("ConversationID", conversationID);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        } else if (commandKey.equals("COMMAND_KEY_ADD_PEOPLE")) {
            if (result != null && result.size() == 1 && !result.get(0).trim().startsWith("error")) {
                setResult(RESULT_OK);
                finish();
            } else if (result != null && result.size() > 0) {
                RBBUtils.manageServerError(result.get(0).trim());
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        }
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connmgr.getActiveNetworkInfo();
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    @Override
    public void finishCommands() {
    }
}
