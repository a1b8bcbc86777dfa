package com.cytanex.android.softphone;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ContactsHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.search.ASearchEntryModelData;
import com.cytanex.android.softphone.search.ChatEntryModelData;
import com.cytanex.android.softphone.search.ContactEntryAdapter;
import com.cytanex.android.softphone.search.ContactEntryModelData;

import java.util.ArrayList;

/**
 * Search from the main screen's toolbar: as the user types, the contacts (company directory and
 * phone book) and the conversations of the timeline whose name or number contains the text.
 */
public class SearchActivityTriplet extends AppCompatActivity {
    public static final String TAG = "SearchActivity";

    protected EditText mSearchEditText;
    protected ListView mSearchListView;
    protected TextView mNoResultsText;
    protected ContactEntryAdapter mSearchAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "search"));
        try {
            Toolbar myToolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ico_back_arrow_white));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSearchEditText = (EditText) findViewById(getID("id", "searchEditText"));
        mSearchListView = (ListView) findViewById(getID("id", "searchList"));
        mNoResultsText = (TextView) findViewById(getID("id", "textView_noresults"));

        mSearchAdapter = new ContactEntryAdapter(this, android.R.layout.simple_list_item_1, loadEntries());
        // Nothing is listed before a text is typed (an entry can't be shown unfiltered); the
        // adapter filters its own copy of the entries.
        mSearchAdapter.clear();
        mSearchListView.setAdapter(mSearchAdapter);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                mSearchAdapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        mNoResultsText.setVisibility(count == 0 && s.length() > 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * The contacts, those using the app flagged (iTT), then the conversations of the timeline.
     */
    private ArrayList<ASearchEntryModelData<?>> loadEntries() {
        ArrayList<ContactEntry> contacts = new ArrayList<>();
        ArrayList<ContactEntry> companyContacts = RESTFulHelper.getInstance().getCompanyDirectory();
        if (companyContacts != null) {
            contacts.addAll(companyContacts);
        }
        contacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(this));
        ArrayList<ContactEntry> ittContacts = PushAppHelper.getInstance().getiTTContacts();
        if (ittContacts != null) {
            for (ContactEntry iC : ittContacts) {
                if (contacts.contains(iC)) {
                    contacts.get(contacts.indexOf(iC)).setITT(true);
                }
            }
        }

        ArrayList<ASearchEntryModelData<?>> entries = new ArrayList<>();
        for (ContactEntry contact : contacts) {
            entries.add(new ContactEntryModelData(contact));
        }
        for (TimeLineEntity timeLineEntity : ConversationHelper.getInstance().getTimeLineEntities()) {
            AUIConversation conversation = ChatModelHelper.getInstance().getAUIConversation(timeLineEntity.getConversationID());
            if (conversation != null) {
                entries.add(new ChatEntryModelData(conversation));
            }
        }
        return entries;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
