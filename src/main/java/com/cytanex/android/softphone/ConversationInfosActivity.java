package com.cytanex.android.softphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.softphone.chat.model.UIChatContact;
import com.cytanex.android.util.network.LoadConvPropertiesCallback;
import com.cytanex.android.util.network.LoadConvPropertiesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a group conversation (extra "TAG_INTENT_CONVID"): its name and its members. They
 * are loaded again from the server when the screen opens and when a channel push arrives.
 */
public class ConversationInfosActivity extends AppCompatActivity implements LoadConvPropertiesCallback {

    private String mConversationID;
    private TextView mTextViewName;
    private ArrayAdapter<String> mMembersAdapter;
    private List<String> mMembers = new ArrayList<>();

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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
                if (conversation != null) {
                    mTextViewName.setText(conversation.getConversationName());
                    if (conversation instanceof UIChannel) {
                        for (UIChatContact contact : ((UIChannel) conversation).getUiChatContactList()) {
                            mMembers.add(contact.getContactName());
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
