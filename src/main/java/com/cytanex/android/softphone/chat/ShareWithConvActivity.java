package com.cytanex.android.softphone.chat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.ShareWithContactAdapter;
import com.cytanex.android.softphone.ShareWithConvAdapter;
import com.cytanex.android.softphone.ShareWithEmptyStateAdapter;
import com.cytanex.android.softphone.TimeLineEntity;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.softphone.chat.model.UIChat;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.CommandsCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares what another app sent (intent type with extra android.intent.extra.TEXT, or
 * android.intent.extra.STREAM as a file Uri of a copy) into a conversation: an existing one picked
 * from the list, or the direct one with a contact or typed number, which the adapters open with
 * COMMAND_KEY_OPEN. The content is sent, then the conversation opens.
 */
public class ShareWithConvActivity extends AppCompatActivity implements CommandsCallback<ArrayList<String>> {

    public ProgressBar mLoadingProgressBar;
    protected EditText mSearchEditText;
    protected RecyclerView mListViewConvs, mListViewContacts, mListViewEmptyState;
    protected ShareWithConvAdapter mShareWithConvAdapter;
    protected ShareWithContactAdapter mShareWithContactAdapter;
    protected ShareWithEmptyStateAdapter mShareWithEmptyStateAdapter;
    protected List<TimeLineEntity> mConversations = new ArrayList<>();
    protected List<ContactEntry> mContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "share_with_conv"));

        try {
            Toolbar toolbar = findViewById(getID("id", "my_toolbar"));
            toolbar.setTitle(getString(R.string.new_group_conversation_sendto));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mLoadingProgressBar = findViewById(getID("id", "progressBar_loading"));

        mConversations.addAll(ConversationHelper.getInstance().getTimeLineEntities());
        ArrayList<ContactEntry> directory = RESTFulHelper.getInstance().getCompanyDirectory();
        if (directory != null) {
            mContacts.addAll(directory);
        }

        mListViewConvs = findViewById(getID("id", "shareConvList"));
        mListViewConvs.setLayoutManager(new LinearLayoutManager(this));
        mShareWithConvAdapter = new ShareWithConvAdapter(this, mConversations);
        mListViewConvs.setAdapter(mShareWithConvAdapter);

        mListViewContacts = findViewById(getID("id", "shareContactList"));
        mListViewContacts.setLayoutManager(new LinearLayoutManager(this));
        mShareWithContactAdapter = new ShareWithContactAdapter(this, mContacts);
        mListViewContacts.setAdapter(mShareWithContactAdapter);
        mListViewContacts.setVisibility(View.GONE);

        mListViewEmptyState = findViewById(getID("id", "shareEmptyStateList"));
        mListViewEmptyState.setLayoutManager(new LinearLayoutManager(this));
        mShareWithEmptyStateAdapter = new ShareWithEmptyStateAdapter(this, mContacts);
        mListViewEmptyState.setAdapter(mShareWithEmptyStateAdapter);

        // Typed text filters the conversations and shows the matching contacts instead of the
        // default contact list.
        mSearchEditText = findViewById(getID("id", "share_search"));
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String filter = s.toString();
                mShareWithConvAdapter.getFilter().filter(filter);
                if (filter.isEmpty()) {
                    mListViewContacts.setVisibility(View.GONE);
                    mListViewEmptyState.setVisibility(View.VISIBLE);
                } else {
                    mShareWithContactAdapter.getFilter().filter(filter);
                    mListViewContacts.setVisibility(View.VISIBLE);
                    mListViewEmptyState.setVisibility(View.GONE);
                }
            }
        });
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
     * Shows the progress bar and disables the lists while a command or the sending runs.
     */
    public void setLoading() {
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mListViewConvs.setEnabled(false);
        mListViewContacts.setEnabled(false);
        mListViewEmptyState.setEnabled(false);
        mSearchEditText.setEnabled(false);
    }

    private void clearLoading() {
        mLoadingProgressBar.setVisibility(View.INVISIBLE);
        mListViewConvs.setEnabled(true);
        mListViewContacts.setEnabled(true);
        mListViewEmptyState.setEnabled(true);
        mSearchEditText.setEnabled(true);
    }

    /**
     * Sends the shared text or file to the conversation off the UI thread, then opens the
     * conversation and closes this screen.
     */
    public void shareWithConv(final String conversationId) {
        final Intent sharedIntent = getIntent();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationHelper.getInstance().openConversation(conversationId);
                    String type = sharedIntent.getType();
                    Uri stream = sharedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String text = sharedIntent.getStringExtra(Intent.EXTRA_TEXT);
                    if (stream != null && stream.getPath() != null) {
                        File file = new File(stream.getPath());
                        List<File> files = Collections.singletonList(file);
                        // An image is its own preview.
                        List<File> previews = Collections.singletonList(file);
                        ConversationHelper.getInstance().saveUploadNewFilesFromMe(conversationId, (type != null && type.startsWith("text/")) ? text : null, files, previews, false);
                    } else if (text != null) {
                        ConversationHelper.getInstance().saveUploadNewMessage(conversationId, text, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearLoading();
                            NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openConversation(conversationId);
                    }
                });
            }
        }).start();
    }

    private void openConversation(String conversationId) {
        AUIConversation conversation = ChatModelHelper.getInstance().getAUIConversation(conversationId);
        Intent intent;
        if (conversation instanceof UIChannel) {
            intent = new Intent(this, ChatGroupDialogActivity.class);
        } else if (conversation == null || conversation instanceof UIChat) {
            intent = new Intent(this, ChatDialogActivity.class);
        } else {
            intent = new Intent(this, ChatUCaaSDialogActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ConversationID", conversationId);
        startActivity(intent);
        finish();
    }

    @Override
    public void updateFromCommands(String commandKey, ArrayList<String> result) {
        if (commandKey.equals("COMMAND_KEY_OPEN")) {
            if (result != null && result.size() != 0) {
                String conversationID = result.get(0).trim();
                if (conversationID.startsWith("error")) {
                    clearLoading();
                    RBBUtils.manageServerError(conversationID);
                } else {
                    shareWithConv(conversationID);
                }
            } else {
                clearLoading();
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

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
