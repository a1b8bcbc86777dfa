/*
 * Shows a searchable list of contacts for starting a chat, and turns a tapped row into a command
 * string that is handed to ExecuteCommandsFragment. The constructor sorts the caller's list in
 * place and first shows only ITT contacts. Each query is built on the Filter's worker thread from
 * three sources: an optional row for the typed number itself, name or number matches in memory,
 * and matching phone rows from the device contacts provider, which are merged into known contacts
 * through mMapContactByEntry. publishResults then swaps the visible list on the UI thread.
 * mDataset doubles as the lock guarding that map and the contacts' phone lists between the worker
 * thread and binding.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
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
import com.cytanex.android.softphone.chat.StartNewChatActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements Filterable so a search field can call getFilter().filter(text). Every adapter count
 * and position refers to mFilteredDataset, never to the full dataset.
 */
public class SearchContactNewConvAdapter
        extends RecyclerView.Adapter<SearchContactNewConvAdapter.ViewHolder>
        implements Filterable {

    /**
     * Maps a contact ID to its ContactEntry so that provider cursor rows, which carry only
     * CONTACT_ID, can be resolved to in-memory contacts. It is replaced whole by updateContactsMap
     * and refilled by the filter, both while holding the mDataset lock.
     */
    HashMap<String, ContactEntry> mMapContactByEntry;
    private AppCompatActivity       mParentActivity;
    /**
     * This is the caller's own list, sorted in place rather than copied, so the caller sees the
     * new order. It is also the monitor that every synchronized block in this class locks.
     */
    private List<ContactEntry>      mDataset;
    /**
     * Holds the rows currently shown. publishResults clears and refills it in place, so this
     * reference never changes after construction.
     */
    private ArrayList<ContactEntry> mFilteredDataset = new ArrayList<>();
    /**
     * The last published query. Binding reads it to find and bold the matching digits, and leaves
     * rows unhighlighted while it is empty.
     */
    private String                  mCurrentFilter;
    protected Filter                mFilter;

    /**
     * The ID given to the row created for a raw typed number. The result comparator forces that
     * row to the top, and binding draws it as a "send to" row instead of a contact row.
     */
    private static String FAKE_ID_CONTACT = "FAKE_ID_CONTACT";

    /**
     * Caches the views of one newchat_search_contact_entry row. Both row modes use this same
     * layout: binding shows either mRLContact or mLayoutSendTo and hides the other.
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

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContactCardView = (CardView) view.findViewById(R.id.cardView);
            mContactPhotoCircleImageView = (CircleImageView) view.findViewById(R.id.contact_photo);
            mContactInitialsTextView = (TextView) view.findViewById(R.id.contact_extension);
            mContactNameTextView = (TextView) view.findViewById(R.id.search_contact_name);
            mContactExtTextView = (TextView) view.findViewById(R.id.search_contact_extension_text);
            mContactExtLabel = (TextView) view.findViewById(R.id.search_contact_extension_label);
            mRLContact = (RelativeLayout) view.findViewById(R.id.RLConv);
            mLayoutSendTo = (LinearLayout) view.findViewById(R.id.layoutSendTo);
            mTextViewSendTo = (TextView) view.findViewById(R.id.textSendTo);
        }
    }

    /**
     * Order of steps matters here: sort, seed the ITT-only list, build the filter, then fill the
     * ID map. The filter's provider merge calls containsKey on that map, which only works once it
     * exists.
     */
    public SearchContactNewConvAdapter(AppCompatActivity activity, List<ContactEntry> myDataset) {
        mParentActivity = activity;
        mDataset = myDataset;
        // Sort keys in priority order: ITT before non-ITT, then contacts with a phone number
        // before those without, then display name. For example, an ITT contact with no number
        // still sorts above a non-ITT contact that has one, because the ITT test decides first.
        Collections.sort(mDataset, new Comparator<ContactEntry>() {
            public int compare(ContactEntry o1, ContactEntry
                    o2) {
                if (o1.isITT() && (!o2.isITT()))
                    return -1;
                if ((!o1.isITT()) && o2.isITT())
                    return 1;

                boolean isPhonable1 = o1.hasPhoneNumber();
                boolean isPhonable2 = o2.hasPhoneNumber();

                if (isPhonable1 && (!isPhonable2))
                    return -1;
                if ((!isPhonable1) && isPhonable2)
                    return 1;
                // String.compareTo compares UTF-16 code units, so it is case-sensitive: "Zoe"
                // sorts before "adam" because uppercase letters have lower codes.
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        //Initialise filtered list with the ITT contacts only
        for (ContactEntry itt : mDataset) {
            // Before any query is published, the list shows exactly what an empty query produces,
            // so clearing the search field gives the same view as opening the screen.
            if (itt.isITT()) {
                mFilteredDataset.add(itt);
            }
        }

        mCurrentFilter = "";
        mFilter = new Filter() {
            // Runs on the Filter's worker thread and builds a new local list. mFilteredDataset is
            // never touched here, so the list the RecyclerView is drawing is not changed
            // mid-filter.
            @Override protected FilterResults performFiltering(final CharSequence constraint) {
                String userTypedSequence = constraint.toString();

                List<ContactEntry> myFilteredDataset = new ArrayList<>();

                // An empty query restores the ITT-only list, read in mDataset's sorted order.
                if (userTypedSequence.isEmpty()) {
                    for (ContactEntry contact : mDataset) {
                        if (contact.isITT())
                            myFilteredDataset.add(contact);
                    }
                } else {
                    // An extra "send to" row is added only when PhoneHelper accepts the typed text
                    // as a number and SIPHelper reports SMS enabled. The row carries the typed
                    // text, and binding reads it back through getDisplayName as the target number.
                    if (PhoneHelper.getInstance().isPhonableNumber(userTypedSequence) &&
                            SIPHelper.getInstance().isSMSEnabled()) {
                        myFilteredDataset.add(new ContactEntry(FAKE_ID_CONTACT, userTypedSequence));
                    }

                    for (ContactEntry contact : mDataset) {
                        // The name test strips accents and upper-cases both sides, then checks
                        // whether any word of the name starts with the query. For example, "José
                        // Álvarez" with the query "alv" becomes "JOSE ALVAREZ" and "ALV", and the
                        // word ALVAREZ matches. A query containing a space never matches, because
                        // each word is tested alone.
                        if (oneWordStartWith(StringUtils.stripAccents(contact.getDisplayName()).toUpperCase(),
                                StringUtils.stripAccents(userTypedSequence).toUpperCase())) {
                            // A contact whose name matches but that has no phone number is dropped
                            // here. The else-if then skips the number test for it, so its numbers
                            // are never searched.
                            if (contact.hasPhoneNumber()) {
                                myFilteredDataset.add(contact);
                            }
                        } else if (contact.getPhoneNumbers().size() > 0) {
                            for (PhoneEntry phone : contact.getPhoneNumbers()) {
                                if ((phone.getPhoneNumber() != null) && phone.getPhoneNumber().contains(userTypedSequence)) {
                                    myFilteredDataset.add(contact);
                                    // Stops after the first matching number, so a contact with
                                    // several matching numbers is added only once.
                                    break;
                                }
                            }
                        }
                    }

                    // This runs on the filter's worker thread. The map is rebuilt from mDataset on
                    // every non-empty query, so entries from a later updateContactsMap call with
                    // another list are overwritten here.
                    // Locked on the dataset that StartNewChatActivity shares with its other
                    // adapter, since the rows below change its contacts off the UI thread.
                    synchronized (mDataset) {
                    if (mMapContactByEntry == null) {
                        mMapContactByEntry = new HashMap<>();
                    }
                    for (ContactEntry contactEntry : mDataset) {
                        mMapContactByEntry.put(contactEntry.getId(), contactEntry);
                    }
                    }

                    // Device contacts are searched only when READ_CONTACTS is granted. Without it,
                    // results come only from the in-memory matches above.
                    Context ctx = LifeCycleHelper.getInstance().getAppContext();
                    int hasPermission = ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS);
                    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                        // Each cursor row is one phone row whose number, or its normalized form,
                        // contains the query.
                        Cursor curTemp = getListOfContactNames(userTypedSequence);
                        while (curTemp != null && curTemp.moveToNext()) {
                            // These column indexes follow the projection order in
                            // getListOfContactNames: 0 is CONTACT_ID, 1 is LABEL and 2 is NUMBER.
                            String ContactID = curTemp.getString(0);
                            String ContactNumber = curTemp.getString(2);
                            String ContactLabel = curTemp.getString(1);
                            synchronized (mDataset) {
                            // Rows whose contact ID is not in the map are skipped. The provider
                            // can only add numbers to known contacts and never creates new rows.
                            if (mMapContactByEntry.containsKey(ContactID)) {
                                ContactEntry givenContact = mMapContactByEntry.get(ContactID);
                                PhoneEntry newPhone = new PhoneEntry(ContactNumber, ContactLabel);
                                if (givenContact.getPhoneNumbers() == null)
                                    givenContact.setPhoneNumbers(new ArrayList<PhoneEntry>());
                                // contains relies on PhoneEntry's equals to avoid adding the same
                                // number again when the same query runs repeatedly.
                                if (!givenContact.getPhoneNumbers().contains(newPhone))
                                    givenContact.addPhoneNumber(newPhone);

                                // This catches contacts already added by the name or number tests,
                                // so a contact that also has several matching provider rows still
                                // appears only once. Note that contacts reaching this point are
                                // added whatever hasPhoneNumber returns.
                                if (!myFilteredDataset.contains(givenContact))
                                    myFilteredDataset.add(givenContact);
                            }
                            }
                        }
                        // The cursor is closed only after all rows have been read. If the query
                        // returned null, the loop never ran.
                        if (curTemp != null)
                            curTemp.close();
                    }
                }

                // Uses the same order as the constructor's sort, with one extra rule: the
                // FAKE_ID_CONTACT row always comes first. At most one such row is added per query.
                Collections.sort(myFilteredDataset, new Comparator<ContactEntry>() {
                    public int compare(ContactEntry o1, ContactEntry
                            o2) {
                        if (o1.getId().equals(FAKE_ID_CONTACT))
                            return -1;
                        if (o2.getId().equals(FAKE_ID_CONTACT))
                            return 1;

                        if (o1.isITT() && (!o2.isITT()))
                            return -1;
                        if ((!o1.isITT()) && o2.isITT())
                            return 1;

                        boolean isPhonable1 = o1.hasPhoneNumber();
                        boolean isPhonable2 = o2.hasPhoneNumber();

                        if (isPhonable1 && (!isPhonable2))
                            return -1;
                        if ((!isPhonable1) && isPhonable2)
                            return 1;
                        return o1.getDisplayName().compareTo(o2.getDisplayName());
                    }
                });

                FilterResults filterResults = new FilterResults();
                // values holds a List, which publishResults casts to a raw Collection for addAll.
                filterResults.values = myFilteredDataset;
                return filterResults;
            }


            // Runs on the UI thread. Storing the constraint before redrawing lets binding
            // highlight against the same query the rows were built from. notifyDataSetChanged then
            // rebinds every row.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mCurrentFilter = constraint.toString();
                mFilteredDataset.clear();

                mFilteredDataset.addAll((Collection) results.values);
                notifyDataSetChanged();
            }
        };

        // Fills the ID map from the full sorted dataset so that the first query's provider merge
        // can resolve contact IDs.
        updateContactsMap(mDataset);
    }

    /**
     * Swaps in a new map built only from entryList, so IDs that were only in the previous map stop
     * resolving until the next non-empty query adds mDataset's contacts back. The lock is on this
     * adapter's mDataset, not on entryList.
     */
    public void updateContactsMap(List<ContactEntry> entryList){
        synchronized (mDataset) {
        mMapContactByEntry = new HashMap<>();
        for (ContactEntry contactEntry : entryList) {
            mMapContactByEntry.put(contactEntry.getId(), contactEntry);
        }
        }
    }

    @Override
    public Filter getFilter() {
        // Returns the same Filter instance each time, so successive queries go through one Filter
        // and its worker thread.
        return mFilter;
    }

    /**
     * Queries phone rows of the device contacts. In the Phone table, DATA1 holds the number and
     * DATA4 the normalized number, and both are matched with "%query%", so "555" becomes "%555%".
     * The caller must close the returned cursor, which may be null.
     */
    public Cursor getListOfContactNames(String filter) {
        ContentResolver cr = LifeCycleHelper.getInstance().getAppContentResolver();
        String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                ContactsContract.Data.DATA1 + " LIKE ?"  + " OR " + ContactsContract.Data.DATA4 + " LIKE ?",
                new String[]{"%" + filter + "%", "%" + filter + "%"},
                null);
    }

    /**
     * Splits on runs of whitespace and reports whether any word starts with userTyped. For
     * example, "MARY ANN" with "AN" returns true through the word ANN, while "MARYANN" returns
     * false. Both arguments come in already upper-cased and accent-stripped.
     */
    private boolean oneWordStartWith(String input, String userTyped) {
        String[] tokens = input.split("\\s+");
        for (String s : tokens) {
            if (s.startsWith(userTyped))
                return true;
        }
        return false;
    }

    @Override
    public SearchContactNewConvAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.newchat_search_contact_entry, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Skips positions past the end of the list, which can happen when the filtered list has
        // shrunk before the next redraw.
        if ((mFilteredDataset == null) || (position >= mFilteredDataset.size()))
            return;

        // Holds the dataset lock while reading the contact, because the filter's worker thread may
        // be adding phone numbers to these same contacts.
        synchronized (mDataset) {
        final ContactEntry currentContact = mFilteredDataset.get(position);

        // Both layouts are reset to their defaults first, because a recycled holder may last have
        // shown the other row mode.
        viewHolder.mLayoutSendTo.setVisibility(View.GONE);
        viewHolder.mRLContact.setVisibility(View.VISIBLE);
        if (currentContact.getId().equals(FAKE_ID_CONTACT)) {
            viewHolder.mRLContact.setVisibility(View.GONE);
            viewHolder.mLayoutSendTo.setVisibility(View.VISIBLE);
            viewHolder.mTextViewSendTo.setText(mParentActivity.getString(R.string.new_group_conversation_sendto) + " " +
                    currentContact.getDisplayName());

            viewHolder.mLayoutSendTo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps are ignored while StartNewChatActivity reports that it is loading.
                    if ((mParentActivity instanceof StartNewChatActivity) &&
                            ((StartNewChatActivity) mParentActivity).isLoading())
                        return;
                    if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                        try {

                            if (UCaaSHelper.getInstance().isInExtContext() ||
                                    (PhoneHelper.getInstance().getCleanNumber(currentContact.getDisplayName()).length() < 5)) {
                                List<String> commands = new ArrayList<>();

                                // Builds a space-separated command: "ucaascontext create", then
                                // the device ID, the vmid preference, the current UCaaS context
                                // number and the cleaned typed number.
                                commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " +
                                        PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                        UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " +
                                        PhoneHelper.getInstance().getCleanNumber(currentContact.getDisplayName()));

                                // Hands the one-command array to ExecuteCommandsFragment under the
                                // key COMMAND_KEY_OPEN, using the activity's fragment manager.
                                ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                // Shows the progress bar and marks the activity as loading, which
                                // is the state the isLoading check at the top of this listener
                                // reads.
                                if (mParentActivity instanceof StartNewChatActivity) {
                                    ((StartNewChatActivity) mParentActivity).mLoadingProgressBar.setVisibility(View.VISIBLE);
                                    ((StartNewChatActivity) mParentActivity).setLoading();
                                }
                            } else {
                                List<String> commands = new ArrayList<>();

                                commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " +
                                        PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                        UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " +
                                        PhoneHelper.getInstance().getCleanNumber(currentContact.getDisplayName()));

                                ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                if (mParentActivity instanceof StartNewChatActivity) {
                                    ((StartNewChatActivity) mParentActivity).mLoadingProgressBar.setVisibility(View.VISIBLE);
                                    ((StartNewChatActivity) mParentActivity).setLoading();
                                }

                            }
                        } catch (Exception e) {
                            // Exceptions are only printed. If one is thrown before setLoading
                            // runs, the activity is never marked as loading and the row can be
                            // tapped again.
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            List<String> commands = new ArrayList<>();

                            // Outside UCaaS, the command is "conversation opendirectmessage"
                            // followed by the device ID, the vmid and the cleaned number, with no
                            // context number.
                            commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId()
                                    + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                    PhoneHelper.getInstance().getCleanNumber(currentContact.getDisplayName()));

                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                            if (mParentActivity instanceof StartNewChatActivity) {
                                ((StartNewChatActivity) mParentActivity).mLoadingProgressBar.setVisibility(View.VISIBLE);
                                ((StartNewChatActivity) mParentActivity).setLoading();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
        else {
            // The name is wrapped in a spannable but given no spans, so only the number is ever
            // highlighted.
            SpannableStringBuilder displayName = new SpannableStringBuilder(currentContact.getDisplayName());

            boolean hasFound = false;
            SpannableStringBuilder phoneNumberSpan = new SpannableStringBuilder();

            // Number highlighting happens only when the published query is non-empty.
            if (!mCurrentFilter.isEmpty()) {
                for (PhoneEntry phone : currentContact.getPhoneNumbers()) {
                    if (phone.getPhoneNumber() == null)
                        continue;
                    // Here the query is matched against each cleaned number, whereas the filter
                    // matched raw numbers, so a row can be listed without finding a highlight
                    // here. In that case the contact's first number is shown plain further down.
                    if (PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(mCurrentFilter)) {
                        hasFound = true;
                        break;
                    }
                }

                if (hasFound) {
                    String callerId = "";
                    // Unlike the loop above, this one keeps going, so callerId ends up as the last
                    // number that matches. For example, if the first and third numbers both match,
                    // the third one is shown.
                    for (PhoneEntry phone : currentContact.getPhoneNumbers()) {
                        if (phone.getPhoneNumber() == null)
                            continue;
                        if (PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(mCurrentFilter)) {
                            callerId = phone.getPhoneNumber();
                        }
                    }
                    // The index is searched in the raw callerId, not its cleaned form. A query
                    // that matches only after cleaning gives -1, and the number is then shown
                    // without bold.
                    int extIndex = StringUtils.stripAccents(callerId.toUpperCase()).indexOf(StringUtils.stripAccents(mCurrentFilter).toUpperCase());
                    if (extIndex >= 0) {
                        phoneNumberSpan = new SpannableStringBuilder(callerId);
                        // Bolds the half-open range from extIndex for the length of the query. For
                        // example, callerId "0612345678" with the query "1234" gives extIndex 3,
                        // so characters 3 to 6 become bold.
                        phoneNumberSpan.setSpan(new StyleSpan(Typeface.BOLD), extIndex, extIndex + mCurrentFilter.length(), 0);
                    } else {
                        phoneNumberSpan = new SpannableStringBuilder(callerId);
                    }
                }
            }

            // Clears the label and all three click listeners, because a recycled holder would
            // otherwise keep the previous row's tap action.
            viewHolder.mContactExtLabel.setText("");
            viewHolder.mContactNameTextView.setText(displayName, TextView.BufferType.SPANNABLE);
            viewHolder.mView.setOnClickListener(null);
            viewHolder.mContactCardView.setOnClickListener(null);
            viewHolder.mRLContact.setOnClickListener(null);
            // The highlighted number takes priority. The branches below fill in the first number,
            // or blank text, only when no match was found.
            if (hasFound)
                viewHolder.mContactExtTextView.setText(phoneNumberSpan, TextView.BufferType.SPANNABLE);
            // Contacts whose first phone entry has a non-null number take this branch. All others
            // get their picture by ID and may get no tap action at all.
            if (currentContact.getPhoneNumbers() != null &&
                    currentContact.getPhoneNumbers().size() > 0 &&
                    currentContact.getPhoneNumber(0).getPhoneNumber() != null) {
                String phoneNumber = currentContact.getPhoneNumber(0).getPhoneNumber();

                if (!hasFound) {
                    viewHolder.mContactExtTextView.setText(phoneNumber);
                }

                // The label always comes from the first number, even when the highlighted number
                // shown above it is a different one.
                viewHolder.mContactExtLabel.setText(currentContact.getPhoneNumbers().get(0).getPhoneNumberLabel());

                //Short numbers are extensions: prefix them with the company number for the picture lookup
                if (phoneNumber != null && phoneNumber.length() < 6) {
                    phoneNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumber;
                }

                // The picture is looked up by number, using the company-prefixed form for short
                // numbers. For example, "1234" becomes the company number, a comma, then 1234.
                RBBUtils.applySmallUserPicture(viewHolder.mView.getContext(),
                                               viewHolder.mContactPhotoCircleImageView,
                                               viewHolder.mContactCardView,
                                               viewHolder.mContactInitialsTextView,
                                               phoneNumber, null);
                viewHolder.mContactInitialsTextView.setTextSize(16);

                // The listener captures the contact bound at this moment, so a tap acts on that
                // contact even if the list changes before the view is rebound.
                viewHolder.mRLContact.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            System.out.println(" viewHolder.mView.setOnClickListener(new View.OnClickListener() { GOTPHONE");

                            if (currentContact.getPhoneNumbers().get(0) == null)
                                return;

                            try {
                                boolean isLoading = false;

                                if (mParentActivity instanceof StartNewChatActivity) {
                                    isLoading = ((StartNewChatActivity) mParentActivity).isLoading();
                                }

                                if (isLoading) {
                                    return;
                                }

                                if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                    try {
                                        // The same branch rule as the "send to" row, applied here
                                        // to the contact's first number after cleaning.
                                        if (UCaaSHelper.getInstance().isInExtContext() ||
                                                (PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()).length() < 5)) {
                                            List<String> commands = new ArrayList<>();

                                            commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " +
                                                    PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                                    UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " +
                                                    PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                            // Unlike the "send to" row, this path marks the
                                            // activity as loading but does not show its progress
                                            // bar.
                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                            if (mParentActivity instanceof StartNewChatActivity) {
                                                ((StartNewChatActivity) mParentActivity).setLoading();
                                            }
                                        } else {
                                            List<String> commands = new ArrayList<>();

                                            commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " +
                                                    PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                                    UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " +
                                                    PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                            if (mParentActivity instanceof StartNewChatActivity) {
                                                ((StartNewChatActivity) mParentActivity).setLoading();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    List<String> commands = new ArrayList<>();

                                    commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId()
                                            + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                            PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        ((StartNewChatActivity) mParentActivity).setLoading();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // ITT contacts without a usable first number get no listener. The listener was
                // cleared above, so tapping them does nothing.
                if (!currentContact.isITT()) {
                    viewHolder.mRLContact.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            System.out.println(" viewHolder.mView.setOnClickListener(new View.OnClickListener() {");
                            // If the contact has no numbers yet, PhoneHelper is asked to load them
                            // at tap time, and the checks below decide whether anything is sent.
                            if (currentContact.getPhoneNumbers().size() == 0) {
                                PhoneHelper.getInstance().getContactsNumbers(currentContact);
                            }
                            // The tap does nothing unless the contact reports a phone number and
                            // its first entry is non-null.
                            if (currentContact.hasPhoneNumber() &&
                                    currentContact.getPhoneNumbers().size() > 0 &&
                                    currentContact.getPhoneNumbers().get(0) != null) {
                                try {
                                    boolean isLoading = false;

                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        isLoading = ((StartNewChatActivity) mParentActivity).isLoading();

                                    }

                                    if (!isLoading) {
                                        // In this branch a UCaaS login always produces a
                                        // ucaascontext command, with no extension-context or
                                        // length check.
                                        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                            List<String> commands = new ArrayList<>();

                                            commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " +
                                                    PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                                    UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " +
                                                    PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                            if (mParentActivity instanceof StartNewChatActivity) {
                                                ((StartNewChatActivity) mParentActivity).setLoading();
                                            }
                                        } else {
                                            List<String> commands = new ArrayList<>();

                                            commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId()
                                                    + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                                    PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                            if (mParentActivity instanceof StartNewChatActivity) {
                                                ((StartNewChatActivity) mParentActivity).setLoading();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // For rows without a usable number, the picture is looked up by contact ID, and
                // the display name is passed alongside.
                RBBUtils.applyUserPictureByID(viewHolder.mView.getContext(),
                                              viewHolder.mContactPhotoCircleImageView,
                                              viewHolder.mContactCardView,
                                              viewHolder.mContactInitialsTextView,
                                              currentContact.getId(),
                                              currentContact.getDisplayName());

                viewHolder.mContactInitialsTextView.setTextSize(16);

                // Clears any number a recycled holder still shows, unless a highlighted number was
                // already set above.
                if (!hasFound)
                    viewHolder.mContactExtTextView.setText("");

            }
        }
        }
    }

    // Helper Function to get String by name
    public String getString(String name) {
        // Looks up a string resource by name in the app's own package. getIdentifier returns 0
        // when there is no such resource, and in that case the literal "Not found" is returned
        // instead of throwing.
        int resId = mParentActivity.getResources().getIdentifier(name, "string", mParentActivity.getPackageName());
        if (resId == 0) {
            return ("Not found");
        } else {
            return (mParentActivity.getResources().getString(resId));
        }
    }

    // Helper Function to get ID of the specified resource in its resource path
    public int getID(String type, String name) {
        // getID("drawable", "icon") looks up the drawable named "icon". The result is 0 when no
        // such resource exists.
        return mParentActivity.getResources().getIdentifier(name, type, mParentActivity.getPackageName());
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered list, so before any query it equals the number of ITT
        // contacts.
        return mFilteredDataset.size();
    }
}
