/*
 * Backs a searchable contact picker list. The constructor sorts the given contacts in place: ITT
 * contacts first, then those with a phone number, then by display name. It initially shows only
 * the ITT contacts. Text passed to the Filter is matched on a worker thread against name word
 * prefixes, raw number substrings and a device-contacts query, and publishResults swaps the result
 * into mFilteredDataset on the main thread. mLock guards the id map and the ContactEntry phone
 * lists, which both the filter pass and onBindViewHolder touch. Tapping a row hands a ucaascontext
 * create or conversation opendirectmessage command to ExecuteCommandsFragment for the chosen
 * number or typed text.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.chat.ShareWithConvActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareWithContactAdapter extends RecyclerView.Adapter<ShareWithContactAdapter.ViewHolder> implements Filterable {

    /**
     * Full contact list. It is the caller's own list object, sorted in place by the constructor
     * and read by every filter pass.
     */
    private List<ContactEntry> mDataset = null;
    /**
     * Rows actually shown. getItemCount and onBindViewHolder read only this list, and
     * publishResults replaces its contents after each filter pass.
     */
    private ArrayList<ContactEntry> mFilteredDataset = new ArrayList<>();
    private AppCompatActivity mParentActivity;
    /**
     * Last constraint published by the filter. onBindViewHolder uses it to pick and bold the
     * matching phone number, so it must stay in step with mFilteredDataset.
     */
    private String mCurrentFilter;
    protected Filter mFilter;
    /**
     * Held while the filter thread adds phone entries to shared ContactEntry objects, while the id
     * map is rebuilt, and while a row is bound.
     */
    private final Object mLock = new Object();
    /**
     * Maps ContactEntry.getId() to its entry so device-contact rows, which only carry a
     * CONTACT_ID, can be joined back to an app contact. If two entries share an id, the later one
     * wins.
     */
    HashMap<String, ContactEntry> mMapContactByEntry;
    /**
     * Sentinel id marking the synthetic "send to typed number" entry. Both the result sort and
     * onBindViewHolder test for it by equals.
     */
    private static String FAKE_ID_CONTACT = "FAKE_ID_CONTACT";

    public ShareWithContactAdapter(AppCompatActivity parentActivity,
                                   List<ContactEntry> dataSet) {
        mParentActivity = parentActivity;
        mDataset = dataSet;

        // Sorting mutates the caller's list. Example: an ITT "Zoe" sorts before a non-ITT "Adam";
        // among two non-ITT contacts with numbers, "Alice" precedes "bob" because String.compareTo
        // is case-sensitive ('A' is 65, 'b' is 98).
        java.util.Collections.sort(dataSet, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry o1, ContactEntry o2) {
                if ((o1.isITT())&&(!o2.isITT())) {
                    return -1;
                } else if ((!o1.isITT())&&(o2.isITT())) {
                    return 1;
                } else {
                    boolean has1 = o1.hasPhoneNumber();
                    boolean has2 = o2.hasPhoneNumber();
                    if (has1 && !has2) {
                        return -1;
                    } else if (!has1 && has2) {
                        return 1;
                    } else {
                        return o1.getDisplayName().compareTo(o2.getDisplayName());
                    }
                }
            }
        });

        // Early on we display all the ITT contacts
        for(ContactEntry entry : mDataset) {
            if (entry.isITT()) {
                // Seeds the visible list so the screen is not empty before any filter runs. It
                // matches the empty-constraint branch of performFiltering.
                mFilteredDataset.add(entry);
            }
        }

        mCurrentFilter = "";

        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android runs performFiltering off the main thread, and the constraint must be
                // non-null because toString is called on it directly.
                String filterResult = constraint.toString();

                List<ContactEntry> dataList = new ArrayList<>();

                // An empty constraint restores the initial ITT-only view and skips the number
                // lookups and the device query.
                if (filterResult.isEmpty()) {
                    // No filter: show all the ITT contacts
                    for (ContactEntry cont : mDataset) {
                        if (cont.isITT()) {
                            dataList.add(cont);
                        }
                    }
                } else {
                    // First section matches string
                    // We may have a new phone number to add in the contact list.
                    if (PhoneHelper.getInstance().isPhonableNumber(filterResult) && SIPHelper.getInstance().isSMSEnabled()) {
                        // Synthetic row built from the raw typed text. It is added only when
                        // PhoneHelper accepts the text as a number and SMS is enabled, and the
                        // later sort forces it to the top.
                        ContactEntry fakeContactEntry = new ContactEntry(FAKE_ID_CONTACT, filterResult);
                        dataList.add(fakeContactEntry);
                    }

                    // Then we look for matching contacts
                    for (ContactEntry cont : mDataset) {
                        // Both sides are accent-stripped and uppercased before the word-prefix
                        // test. Example: "Jean Émile" becomes "JEAN EMILE", and filter "em"
                        // becomes "EM", which matches the word "EMILE". A name match counts only
                        // if the contact has a phone number, and a name match skips the number
                        // check below.
                        if (oneWordStartWith(StringUtils.stripAccents(cont.getDisplayName()).toUpperCase(), StringUtils.stripAccents(filterResult).toUpperCase())) {
                            if (cont.hasPhoneNumber() == true) {
                                dataList.add(cont);
                            }
                        } else if (cont.getPhoneNumbers().size() > 0) {
                            // Plain substring test on the stored number text, with no cleaning.
                            // Example: "+33612345678" matches "612", but "+33 6 12" does not,
                            // because of the spaces. Only one add per contact is made, thanks to
                            // the break.
                            for (PhoneEntry pe : cont.getPhoneNumbers()) {
                                if (pe.getPhoneNumber() != null && pe.getPhoneNumber().contains(filterResult)) {
                                    dataList.add(cont);
                                    break;
                                }
                            }
                        }
                    }

                    // Let's update the map of the contact
                    if (mMapContactByEntry == null) {
                        // The map is normally built by updateContactsMap in the constructor. This
                        // covers the case where it is still null.
                        mMapContactByEntry = new HashMap<String, ContactEntry>();
                    }

                    // Refills the map from the full list under the lock, since updateContactsMap
                    // can swap the map from another thread.
                    synchronized (mLock) {
                        for (ContactEntry cont : mDataset) {
                            mMapContactByEntry.put(cont.getId(), cont);
                        }
                    }

                    // Without READ_CONTACTS the device query is skipped entirely, and only the
                    // in-app name and number matches are returned.
                    if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        // And now we look for matching extended numbers from original phone contacts
                        Cursor phoneCursor = getListOfContactNames(filterResult);
                        // Column indexes follow the projection order: 0 is CONTACT_ID, 1 is LABEL
                        // and 2 is NUMBER.
                        while (phoneCursor.moveToNext()) {
                            String id = phoneCursor.getString(0);
                            String number = phoneCursor.getString(2);
                            String numberLabel = phoneCursor.getString(1);
                            synchronized (mLock) {
                            // Device phone rows whose CONTACT_ID has no entry in the map are
                            // ignored. The device query only enriches contacts already in
                            // mDataset.
                            if (mMapContactByEntry.containsKey(id)) {
                                ContactEntry cont = mMapContactByEntry.get(id);
                                PhoneEntry phoneEntry = new PhoneEntry(number, numberLabel);

                                // Creates the phone list on demand so the addPhoneNumber call
                                // below has a list to append to.
                                if (cont.getPhoneNumbers() == null) {
                                    cont.setPhoneNumbers(new ArrayList<PhoneEntry>());
                                }

                                // Duplicate check relies on PhoneEntry.equals, so repeated
                                // searches do not keep appending the same device number to the
                                // shared contact.
                                if (!cont.getPhoneNumbers().contains(phoneEntry)) {
                                    cont.addPhoneNumber(phoneEntry);
                                }

                                // A contact already added by the name or number match is not
                                // listed twice; this depends on ContactEntry.equals.
                                if (!dataList.contains(cont)) {
                                    dataList.add(cont);
                                }
                            }
                            }
                        }
                        // The cursor is owned by this loop and closed here once all rows are read.
                        phoneCursor.close();
                    }

                }

                // Same order as the constructor's sort, except the synthetic FAKE_ID_CONTACT entry
                // always comes first so the "send to" row leads the list.
                Collections.sort(dataList, new Comparator<ContactEntry>() {
                    @Override
                    public int compare(ContactEntry o1, ContactEntry o2) {
                        if (o1.getId().equals(FAKE_ID_CONTACT)) {
                            return -1;
                        } else if (o2.getId().equals(FAKE_ID_CONTACT)) {
                            return 1;
                        } else if ((o1.isITT())&&(!o2.isITT())) {
                            return -1;
                        } else if ((!o1.isITT())&&(o2.isITT())) {
                            return 1;
                        } else {
                            boolean has1 = o1.hasPhoneNumber();
                            boolean has2 = o2.hasPhoneNumber();
                            if (has1 && !has2) {
                                return -1;
                            } else if (!has1 && has2) {
                                return 1;
                            } else {
                                return o1.getDisplayName().compareTo(o2.getDisplayName());
                            }
                        }
                    }
                });

                FilterResults results = new FilterResults();
                // dataList is an ArrayList, which is what the raw cast in publishResults expects.
                results.values = dataList;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. The constraint is stored before the list is swapped so
                // the rebinds triggered by notifyDataSetChanged highlight against the new text.
                mCurrentFilter = constraint.toString();
                mFilteredDataset.clear();

                // Clears and refills the existing list object rather than replacing it, so
                // mFilteredDataset keeps the same reference.
                mFilteredDataset.addAll((ArrayList)results.values);
                notifyDataSetChanged();
            }
        };

        // Creates a hashmap of the contacts for later use
        updateContactsMap(mDataset);
    }

    /**
     * Replaces the whole map under mLock, so a filter pass sees either the old map or the complete
     * new one. A later contact with a duplicate id overwrites an earlier one.
     */
    public void updateContactsMap(List<ContactEntry> contacts) {
        synchronized (mLock) {
            mMapContactByEntry = new HashMap<>();
            for (ContactEntry contact : contacts) {
                mMapContactByEntry.put(contact.getId(), contact);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return this.mFilter;
    }

    /**
     * Queries device phone rows whose number contains filterText. The caller must close the
     * returned cursor.
     */
    public Cursor getListOfContactNames(String filterText) {
        ContentResolver cr = LifeCycleHelper.getInstance().getAppContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Matches against both the stored number and the normalized number, so one typed form can
        // hit either representation.
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER+" LIKE ? OR "+
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER +
                " LIKE ?";

        // filterText is wrapped in % wildcards for a substring match. Characters like % or _ in
        // the text also act as LIKE wildcards. No sort order is given, so row order is the
        // provider's.
        Cursor ec = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection ,
                selection ,
                new String[] {"%"+filterText+"%", "%"+filterText+"%"},
                null);
        return ec;
    }

    // Returns true if one of the whitespace-separated words starts with the filter
    private boolean oneWordStartWith(String stringToLook, String filteredString) {
        // Splitting on runs of whitespace lets multi-space names still yield words. Example: "ANNE
        // MARIE" with "MA" is true, while "ANNEMARIE" with "MA" is false. Leading whitespace
        // yields an empty first word, which only matches an empty filter.
        String[] strings = stringToLook.split("\\s+");
        for (String word: strings) {
            if (word.startsWith(filteredString)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        LayoutInflater inflater = LayoutInflater.from(
                viewGroup.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v =
                inflater.inflate(R.layout.newchat_search_contact_entry, viewGroup, false);

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // The position check ignores positions past the end of the current filtered list.
        if ((mFilteredDataset != null)&&(position<mFilteredDataset.size())) {
            // Held while reading the contact's phone list, because the filter thread may be
            // appending device numbers to the same ContactEntry.
            synchronized (mLock) {
            final ContactEntry contact = mFilteredDataset.get(position);
            boolean hasExtendedPhone = false;

            // Visibility is reset on every bind because recycled holders may still show the "send
            // to" layout from an earlier synthetic row.
            viewHolder.mLayoutSendTo.setVisibility(View.GONE);
            viewHolder.mRLContact.setVisibility(View.VISIBLE);

            // The synthetic entry shows only the "send to" layout. Its display name is the text
            // used both in the label and as the target of the command.
            if (contact.getId().equals(FAKE_ID_CONTACT) == true) {
                viewHolder.mRLContact.setVisibility(View.GONE);
                viewHolder.mLayoutSendTo.setVisibility(View.VISIBLE);
                viewHolder.mTextViewSendTo.setText(mParentActivity.getString(R.string.new_group_conversation_sendto)+" "+contact.getDisplayName());
                viewHolder.mLayoutSendTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Each command string is space-separated: verb, device id, the vmid
                            // preference, optional current context number, then the target. An
                            // unset vmid preference concatenates as the text null.
                            final List<String> commands = new ArrayList<String>();
                            if (mParentActivity instanceof ShareWithConvActivity) {
                                ((ShareWithConvActivity)mParentActivity).setLoading();
                            }
                            // When logged into UCaaS, the command creates a ucaascontext from the
                            // current phone number context. Otherwise it opens a direct message
                            // without that context number.
                            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                // Both branches build the same ucaascontext create command. The
                                // else branch only adds its own catch around it.
                                if ((!UCaaSHelper.getInstance().isInExtContext()) &&
                                        (PhoneHelper.getInstance().getCleanNumber(contact.getDisplayName()).length() >= 5)) {
                                    commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + contact.getDisplayName());
                                    // The command list is handed to ExecuteCommandsFragment under
                                    // the key COMMAND_KEY_OPEN. The progress bar is shown only
                                    // when the parent is a ShareWithConvActivity.
                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                            "COMMAND_KEY_OPEN",
                                            commands.toArray(new String[0]));
                                    if (mParentActivity instanceof ShareWithConvActivity) {
                                        ((ShareWithConvActivity)mParentActivity).mLoadingProgressBar.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    try {
                                        commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + contact.getDisplayName());
                                        ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                                "COMMAND_KEY_OPEN",
                                                commands.toArray(new String[0]));
                                        if (mParentActivity instanceof ShareWithConvActivity) {
                                            ((ShareWithConvActivity)mParentActivity).mLoadingProgressBar.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                commands.add("conversation opendirectmessage "+PhoneHelper.getInstance().getDeviceId()+" "+PreferenceHelper.getInstance().getStringPreference("vmid", null)+" "+contact.getDisplayName());
                                ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                        "COMMAND_KEY_OPEN",
                                        commands.toArray(new String[0]));
                                if (mParentActivity instanceof ShareWithConvActivity) {
                                    ((ShareWithConvActivity)mParentActivity).mLoadingProgressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // The name is set without spans. Only the phone number text gets bold
                // highlighting.
                SpannableStringBuilder contactNameBuilder = new SpannableStringBuilder(contact.getDisplayName());
                SpannableStringBuilder contactStringBuilder = new SpannableStringBuilder();

                if (!mCurrentFilter.isEmpty()) {

                    // With an active filter, a phone counts as matched when its cleaned number
                    // contains the filter text.
                    for (PhoneEntry ph : contact.getPhoneNumbers()) {
                        if (ph.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(ph.getPhoneNumber()).contains(mCurrentFilter)) {
                            hasExtendedPhone = true;
                        }
                    }

                    if (hasExtendedPhone) {
                        String extendedPhoneNumber = "";

                        // The loop does not break, so when several numbers match, the last
                        // matching phone is the one displayed.
                        for (PhoneEntry ph : contact.getPhoneNumbers()) {
                            if (ph.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(ph.getPhoneNumber()).contains(mCurrentFilter)) {
                                extendedPhoneNumber = ph.getPhoneNumber();
                            }
                        }

                        // The index is searched in the raw number, not the cleaned one, so
                        // separators can make it -1 even though the cleaned number matched.
                        // Example: raw "+33612345678" with filter "612" gives index 3, so
                        // characters 3 to 5 are bolded.
                        int extendedPhoneIndex = StringUtils.stripAccents(extendedPhoneNumber.toUpperCase()).indexOf(StringUtils.stripAccents(mCurrentFilter).toUpperCase());
                        if (extendedPhoneIndex >= 0) {
                            contactStringBuilder = new SpannableStringBuilder(extendedPhoneNumber);
                            contactStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), extendedPhoneIndex, extendedPhoneIndex + mCurrentFilter.length(), 0);
                        } else {
                            contactStringBuilder = new SpannableStringBuilder(extendedPhoneNumber);
                        }
                    }

                }

                // Label and click listeners are cleared first so a recycled holder does not keep a
                // previous contact's label or action.
                viewHolder.mContactExtLabel.setText("");
                viewHolder.mContactNameTextView.setText(contactNameBuilder, TextView.BufferType.SPANNABLE);
                viewHolder.mView.setOnClickListener(null);
                viewHolder.mContactCardView.setOnClickListener(null);
                viewHolder.mRLContact.setOnClickListener(null);

                // The highlighted number takes priority. Otherwise the first phone number is shown
                // below, or the text is cleared for contacts without one.
                if (hasExtendedPhone == true) {
                    viewHolder.mContactExtTextView.setText(contactStringBuilder, TextView.BufferType.SPANNABLE);
                }

                String phoneNumberStr = "";

                // Contacts with a usable first number get a number-based picture and a click
                // action that always targets phone 0, even when a different number was
                // highlighted.
                if ((contact.getPhoneNumbers() != null) && (contact.getPhoneNumbers().size() > 0)
                        && (contact.getPhoneNumber(0).getPhoneNumber() != null)) {
                    phoneNumberStr = contact.getPhoneNumber(0).getPhoneNumber();
                    if (hasExtendedPhone == false) {
                        viewHolder.mContactExtTextView.setText(phoneNumberStr);
                    }

                    String label = contact.getPhoneNumbers().get(0).getPhoneNumberLabel();
                    viewHolder.mContactExtLabel.setText(label);

                    String imageName = phoneNumberStr;
                    // Short numbers are prefixed with the company number and a comma before the
                    // picture lookup. Example: "2045" becomes "<company number>,2045", while 6 or
                    // more characters are used as is.
                    if ((imageName != null) && (imageName.length() < 6)) {
                        imageName = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumberStr;
                    }

                    RBBUtils.applySmallUserPicture(viewHolder.mView.getContext(), viewHolder.mContactPhotoCircleImageView, viewHolder.mContactCardView, viewHolder.mContactInitialsTextView, imageName, null);

                    viewHolder.mContactInitialsTextView.setTextSize(16);

                    // The tap action uses the first number as the target. The fragment and loading
                    // calls are the same as for the synthetic row, minus the progress bar.
                    viewHolder.mRLContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                System.out.println(" viewHolder.mView.setOnClickListener(new View.OnClickListener() { GOTPHONE");

                                if (contact.getPhoneNumbers().get(0) != null) {
                                    try {
                                        if (mParentActivity instanceof ShareWithConvActivity) {
                                            ((ShareWithConvActivity) mParentActivity).setLoading();
                                        }

                                        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                            // The five-character threshold is applied to the
                                            // cleaned first number. Both branches still send
                                            // ucaascontext create.
                                            if (!UCaaSHelper.getInstance().isInExtContext() &&
                                                            (PhoneHelper.getInstance().getCleanNumber(contact.getPhoneNumber(0).getPhoneNumber()).length() >= 5)) {
                                                List<String> commands = new ArrayList<String>();
                                                commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + contact.getPhoneNumber(0).getPhoneNumber());
                                                ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                                        "COMMAND_KEY_OPEN",
                                                        commands.toArray(new String[0]));
                                            } else {
                                                try {
                                                    List<String> commands = new ArrayList<String>();
                                                    commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + contact.getPhoneNumber(0).getPhoneNumber());
                                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                                            "COMMAND_KEY_OPEN",
                                                            commands.toArray(new String[0]));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            List<String> commands = new ArrayList<String>();
                                            commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + contact.getPhoneNumber(0).getPhoneNumber());
                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                                    "COMMAND_KEY_OPEN",
                                                    commands.toArray(new String[0]));
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // ITT contacts without a usable number get no tap action; their listener was
                    // cleared above.
                    if (!contact.isITT()) {
                        viewHolder.mRLContact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                System.out.println(" viewHolder.mView.setOnClickListener(new View.OnClickListener() {");

                                // Numbers are loaded on demand through
                                // PhoneHelper.getContactsNumbers when the list is empty. The check
                                // below then decides whether there is a number to use.
                                if (contact.getPhoneNumbers().size() == 0) {
                                    PhoneHelper.getInstance().getContactsNumbers(contact);
                                }

                                // Proceeds only if a first phone entry exists after that lookup.
                                // Otherwise the tap does nothing.
                                if ((contact.hasPhoneNumber() == true) && (contact.getPhoneNumbers().size() > 0) && (contact.getPhoneNumbers().get(0) != null)) {
                                    try {
                                        if (mParentActivity instanceof ShareWithConvActivity) {
                                            ((ShareWithConvActivity) mParentActivity).setLoading();
                                        }

                                        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                            if (!UCaaSHelper.getInstance().isInExtContext() &&
                                                    (PhoneHelper.getInstance().getCleanNumber(contact.getPhoneNumber(0).getPhoneNumber()).length() >= 5)) {
                                                List<String> commands = new ArrayList<String>();
                                                commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + contact.getPhoneNumber(0).getPhoneNumber());
                                                ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                                        "COMMAND_KEY_OPEN",
                                                        commands.toArray(new String[0]));
                                            } else {
                                                try {
                                                    List<String> commands = new ArrayList<String>();
                                                    commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + contact.getPhoneNumber(0).getPhoneNumber());
                                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                                            "COMMAND_KEY_OPEN",
                                                            commands.toArray(new String[0]));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            List<String> commands = new ArrayList<String>();
                                            commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + contact.getPhoneNumber(0).getPhoneNumber());
                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(),
                                                    "COMMAND_KEY_OPEN",
                                                    commands.toArray(new String[0]));
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    // Without a number, the picture is looked up by contact id, with the display
                    // name passed alongside.
                    RBBUtils.applyUserPictureByID(viewHolder.mView.getContext(), viewHolder.mContactPhotoCircleImageView, viewHolder.mContactCardView, viewHolder.mContactInitialsTextView, contact.getId(), contact.getDisplayName());
                    viewHolder.mContactInitialsTextView.setTextSize(16);

                    if (hasExtendedPhone == false) {
                        viewHolder.mContactExtTextView.setText("");
                    }
                }
            }
            }
        }
    }

    /**
     * Resolves a string resource by its name at runtime. It returns the literal "Not found" when
     * getIdentifier yields 0, meaning no such resource.
     */
    public String getString(String name) {
        int resId = mParentActivity.getResources().getIdentifier(name, "string", mParentActivity.getPackageName());
        if (resId == 0) {
            return "Not found";
        }
        return mParentActivity.getResources().getString(resId);
    }

    public int getID(String type, String name)
    {
        // getIdentifier returns 0 when no resource of that type and name exists, and that 0 is
        // passed straight back.
        int resId = mParentActivity.getResources().getIdentifier(name, type, mParentActivity.getPackageName());
        return resId;
    }

    @Override
    public int getItemCount() {
        // Counts only the filtered rows, which is the ITT-only list until the first filter result
        // is published.
        return mFilteredDataset.size();
    }

    /**
     * Caches the row's child views once per inflated layout, so binding avoids repeated
     * findViewById calls. The fields are public because onBindViewHolder sets them directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CardView mContactCardView;
        public CircleImageView mContactPhotoCircleImageView;
        public TextView mContactInitialsTextView;
        public TextView mContactNameTextView;
        public TextView mContactExtTextView;
        public TextView mContactExtLabel;
        public RelativeLayout mRLContact;
        public LinearLayout mLayoutSendTo;
        public TextView mTextViewSendTo;

        public ViewHolder(View v) {
            super(v);

            mView = v;
            mContactCardView = (CardView)v.findViewById(R.id.cardView);
            mContactPhotoCircleImageView = (CircleImageView)v.findViewById(R.id.contact_photo);
            // The view bound here is the contact_extension view. onBindViewHolder passes it to the
            // picture helpers and sets its text size to 16.
            mContactInitialsTextView = (TextView)v.findViewById(R.id.contact_extension);

            mContactNameTextView = (TextView)v.findViewById(R.id.search_contact_name);
            mContactExtTextView = (TextView)v.findViewById(R.id.search_contact_extension_text);
            mContactExtLabel = (TextView)v.findViewById(R.id.search_contact_extension_label);
            mRLContact = (RelativeLayout) v.findViewById(R.id.RLConv);
            mLayoutSendTo = (LinearLayout) v.findViewById(R.id.layoutSendTo);
            mTextViewSendTo = (TextView) v.findViewById(R.id.textSendTo);
        }
    }

}
