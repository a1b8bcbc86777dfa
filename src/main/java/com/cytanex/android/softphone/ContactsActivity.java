package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.cytanex.R;
import com.cytanex.android.helpers.ContactsHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Contacts tab (position 2 of the main screen): the company directory and the phone's contacts,
 * sorted by name, contacts that use the app marked. The main screen's menu items "all contacts"
 * and "company contacts" (shown on this tab only) choose what is listed.
 */
public class ContactsActivity extends Fragment {
    public static final String TAG = "ContactsActivity";

    protected ListView mContactsListView;
    protected TextView mEmptyText;
    protected ContactsAdapter mContactsAdapter;
    protected boolean mCompanyOnly = false;
    /**
     * The adapter holds this exact list; it is refilled in place.
     */
    protected List<ContactEntry> mContacts = new ArrayList<ContactEntry>();

    public ContactsActivity() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu items menu_all_contact and menu_company_contact reach this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(getID("layout", "contacts"), container, false);
        mContactsListView = (ListView) view.findViewById(getID("id", "contactsList"));
        mEmptyText = (TextView) view.findViewById(getID("id", "textView_nocontacts"));
        mEmptyText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        mContactsAdapter = new ContactsAdapter(getActivity(), mContacts);
        mContactsListView.setAdapter(mContactsAdapter);
        mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showContactInfos(mContacts.get(position));
            }
        });

        populateContactList();
        return view;
    }

    /**
     * Rebuilds the list: the company directory, then (unless only company contacts are asked) the
     * phone's contacts, those using the app marked from the push server's iTT list; sorted by
     * name. Does nothing before onCreateView has run.
     */
    public void populateContactList() {
        if (mContactsAdapter == null) {
            return;
        }
        List<ContactEntry> contacts = new ArrayList<ContactEntry>();
        ArrayList<ContactEntry> companyContacts = RESTFulHelper.getInstance().getCompanyDirectory();
        if (companyContacts != null) {
            contacts.addAll(companyContacts);
        }
        if (!mCompanyOnly) {
            contacts.addAll(ContactsHelper.getInstance().getPersonnalContacts((AppCompatActivity) getActivity()));
            ArrayList<ContactEntry> ittContacts = PushAppHelper.getInstance().getiTTContacts();
            if (ittContacts != null) {
                for (ContactEntry iC : ittContacts) {
                    if (contacts.contains(iC)) {
                        contacts.get(contacts.indexOf(iC)).setITT(true);
                    }
                }
            }
        }
        Collections.sort(contacts, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry lhs, ContactEntry rhs) {
                return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            }
        });
        mContacts.clear();
        mContacts.addAll(contacts);
        mContactsAdapter.notifyDataSetChanged();
        checkSize();
    }

    /**
     * Shows the empty-state text when no contact is listed.
     */
    public void checkSize() {
        if (mEmptyText != null) {
            mEmptyText.setVisibility(mContacts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_all_contact) {
            mCompanyOnly = false;
            populateContactList();
            return true;
        } else if (item.getItemId() == R.id.menu_company_contact) {
            mCompanyOnly = true;
            populateContactList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * UCaaS directory contacts open their own screen; the others the generic one.
     */
    private void showContactInfos(ContactEntry contact) {
        Intent intent = new Intent(getActivity(), contact instanceof UCaaSContactEntry ? ContactUCaaSInfosActivity.class : ContactInfosActivity.class);
        intent.putExtra("contactid", contact.getId());
        startActivity(intent);
    }

    public int getID(String type, String name) {
        final Resources res = getResources();
        return res.getIdentifier(name, type, getActivity().getPackageName());
    }

    /**
     * One row per contact: a letter separator where the first letter changes, picture or
     * initials, name, and the app mark for contacts that use the app.
     */
    private class ContactsAdapter extends ArrayAdapter<ContactEntry> {

        ContactsAdapter(Context context, List<ContactEntry> contacts) {
            super(context, 0, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(getID("layout", "contacts_entry"), parent, false);
            }
            ContactEntry contact = getItem(position);
            String name = contact.getDisplayName();

            TextView separator = (TextView) convertView.findViewById(getID("id", "separatorLetter"));
            String letter = name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
            String previousName = position > 0 ? getItem(position - 1).getDisplayName() : "";
            if (position == 0 || previousName.isEmpty() || !previousName.substring(0, 1).toUpperCase().equals(letter)) {
                separator.setText(letter);
                separator.setVisibility(View.VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }

            TextView nameView = (TextView) convertView.findViewById(getID("id", "contact_name"));
            nameView.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
            nameView.setText(name);
            ((ImageView) convertView.findViewById(getID("id", "ittMark"))).setVisibility(contact.isITT() ? View.VISIBLE : View.GONE);

            RBBUtils.applyUserPictureByID(getContext(),
                    (CircleImageView) convertView.findViewById(getID("id", "contact_photo")),
                    (CardView) convertView.findViewById(getID("id", "cardView")),
                    (TextView) convertView.findViewById(getID("id", "contact_extension")),
                    contact.getId(), name);
            return convertView;
        }
    }
}
