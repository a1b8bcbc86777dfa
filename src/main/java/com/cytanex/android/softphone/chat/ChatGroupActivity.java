package com.cytanex.android.softphone.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the members of a group conversation: the company directory with a checkbox per contact
 * (ChatGroupContactAdapter) and the picked ones as tokens in a ContactsCompletionView.
 */
public class ChatGroupActivity extends AppCompatActivity {

    protected ContactsCompletionView mCompletionView;
    protected ChatGroupContactAdapter mChatGroupContactAdapter;
    protected ArrayList<ContactEntry> mContacts = new ArrayList<>();
    protected ArrayList<ContactEntry> mSelectedContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "chat_group"));

        try {
            Toolbar toolbar = findViewById(getID("id", "my_toolbar"));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<ContactEntry> directory = RESTFulHelper.getInstance().getCompanyDirectory();
        if (directory != null) {
            mContacts.addAll(directory);
        }

        mCompletionView = findViewById(getID("id", "groupDestinations"));
        mChatGroupContactAdapter = new ChatGroupContactAdapter(this, mContacts, mSelectedContacts);
        ListView listView = findViewById(getID("id", "groupContactsList"));
        listView.setAdapter(mChatGroupContactAdapter);
        // Typing filters the contacts, whose rows pick; a token deleted from the field unticks its row.
        mCompletionView.setAdapter(mChatGroupContactAdapter);
        mCompletionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                List<AutoCompleteInfos> tokens = mCompletionView.getObjects();
                for (ContactEntry contact : new ArrayList<>(mSelectedContacts)) {
                    if (!tokens.contains(new AutoCompleteInfos(null, null, contact.getId(), null))) {
                        mSelectedContacts.remove(contact);
                        mChatGroupContactAdapter.updateSelectedValues(mSelectedContacts);
                    }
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

    public void addNewDest(AutoCompleteInfos infos) {
        ContactEntry contact = findContact(infos._contactId);
        if (contact != null && !mSelectedContacts.contains(contact)) {
            mSelectedContacts.add(contact);
            mCompletionView.addObject(infos);
        }
        mChatGroupContactAdapter.updateSelectedValues(mSelectedContacts);
    }

    public void removeDest(AutoCompleteInfos infos) {
        ContactEntry contact = findContact(infos._contactId);
        if (contact != null) {
            mSelectedContacts.remove(contact);
        }
        mCompletionView.removeObject(infos);
        mChatGroupContactAdapter.updateSelectedValues(mSelectedContacts);
    }

    private ContactEntry findContact(String contactId) {
        for (ContactEntry contact : mContacts) {
            if (contact.getId().equals(contactId)) {
                return contact;
            }
        }
        return null;
    }

    public static String removeAccents(String text) {
        return StartNewChatActivity.removeAccents(text);
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
