/*
 * Backs a RecyclerView of contacts for starting a new conversation, and lets the list be narrowed
 * by typed text. The constructor sorts the caller's list in place and first shows only contacts
 * whose isITT() is true. The Filter runs matching off the UI thread against the full list and an
 * id map, and can add numbers found in the system address book to known contacts. publishResults
 * swaps the visible list and records the filter text, which onBindViewHolder then uses to bold the
 * matched digits. Tapping a row builds one text command and hands it to ExecuteCommandsFragment,
 * then marks StartNewChatActivity as loading so repeat taps are ignored.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.StartNewChatActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;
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

/**
 * Rows come from mFilteredDataset, while mDataset stays the full sorted source used for every
 * filter pass.
 */
public class SearchContactNewConvEmptyStateAdapter extends RecyclerView.Adapter<SearchContactNewConvEmptyStateAdapter.ViewHolder> implements Filterable {

    /**
     * The same List object the caller passed in, not a copy, so the sorting below and numbers
     * added during filtering are visible to the caller too; it also serves as the lock object.
     */
    private List<ContactEntry> mDataset;
    /**
     * Visible rows; cleared and refilled in place by publishResults and updateContactsList.
     */
    private ArrayList<ContactEntry> mFilteredDataset = new ArrayList<>();
    private AppCompatActivity mParentActivity;
    /**
     * Text of the last published filter, empty until one is published; onBindViewHolder uses it to
     * decide whether to show and bold a matching number.
     */
    private String mCurrentFilter;
    /**
     * Maps contact id to contact, so address-book rows, keyed by their contact id, can be tied to
     * an entry in mDataset.
     */
    HashMap<String, ContactEntry> mMapContactByEntry;

    public SearchContactNewConvEmptyStateAdapter(AppCompatActivity parentActivity, List<ContactEntry> myDataset) {
        mParentActivity=parentActivity;

        mDataset = myDataset;
        // Ordering: isITT() contacts first, then contacts with a phone number, then by display
        // name. Example: A (isITT, no number) sorts before B (not isITT, has number) on the first
        // test alone; two non-isITT contacts that both have numbers fall through to compareTo on
        // their names.
        Collections.sort(mDataset, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry c1, ContactEntry c2) {
                if (c1.isITT() && !c2.isITT())
                    return -1;
                else if (!c1.isITT() && c2.isITT())
                    return 1;

                boolean c1WithNumber = c1.hasPhoneNumber();
                boolean c2WithNumber = c2.hasPhoneNumber();

                if (c1WithNumber && c2WithNumber)
                    return c1.getDisplayName().compareTo(c2.getDisplayName());
                else if (c1WithNumber && !c2WithNumber)
                    return -1;
                else if (!c1WithNumber && c2WithNumber)
                    return 1;
                else
                    return c1.getDisplayName().compareTo(c2.getDisplayName());

            }
        });
        // Starts with the same isITT-only list that an empty filter produces, so the first display
        // matches a cleared search.
        for (ContactEntry contact : mDataset) {
            if (contact.isITT()) mFilteredDataset.add(contact);
        }

        mCurrentFilter = "";
        // Android runs performFiltering on a worker thread and publishResults on the UI thread, so
        // performFiltering only builds a new list and never touches mFilteredDataset.
        mFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();

                List<ContactEntry> listTmp = new ArrayList<>();
                // An empty query shows the isITT() contacts only, not the whole dataset.
                if (charString.isEmpty()) {
                    for (ContactEntry contact : mDataset)
                        if (contact.isITT())
                            listTmp.add(contact);
                } else {
                    for (ContactEntry contact : mDataset) {
                        // Name match ignores accents and case and checks each word's start.
                        // Example: "Élise Martin" becomes "ELISE MARTIN" and matches "mar" because
                        // the word "MARTIN" starts with "MAR".
                        if (oneWordStartWith(StringUtils.stripAccents(contact.getDisplayName()).toUpperCase(), StringUtils.stripAccents(charString).toUpperCase())) {
                            listTmp.add(contact);
                        } else if (contact.getPhoneNumbers().size() > 0) {
                            for (PhoneEntry pe : contact.getPhoneNumbers())
                                if (pe.getPhoneNumber() != null && pe.getPhoneNumber().contains(charString)) {
                                    listTmp.add(contact);
                                    break;
                                }
                        }
                    }

                    // Created here if needed; the constructor's updateContactsMap call normally
                    // fills it beforehand.
                    if (mMapContactByEntry == null) mMapContactByEntry = new HashMap<>();

                    // Refills the id map from the full dataset so address-book rows can be linked
                    // to a known contact by id.
                    // Locked on the dataset that StartNewChatActivity shares with its other
                    // adapter, since the rows below change its contacts off the UI thread.
                    synchronized (mDataset) {
                    for (ContactEntry contact : mDataset)
                        mMapContactByEntry.put(contact.getId(), contact);
                    }

                    // Merge matching numbers from the system address book into known contacts
                    Context appContext = LifeCycleHelper.getInstance().getAppContext();
                    // Without READ_CONTACTS the address-book merge is skipped and only the
                    // in-memory matches are returned.
                    if (appContext.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) ==
                            PackageManager.PERMISSION_GRANTED) {

                        // Cursor columns follow the projection order in getListOfContactNames: 0
                        // is the contact id, 1 the number label, 2 the number.
                        Cursor cursorSystemContacts = getListOfContactNames(charString);
                        while (cursorSystemContacts.moveToNext()) {
                            String id = cursorSystemContacts.getString(0);
                            String phone = cursorSystemContacts.getString(2);
                            String phoneNumberLabel = cursorSystemContacts.getString(1);
                            synchronized (mDataset) {
                            // Address-book rows whose contact id is not in the map are dropped;
                            // only contacts already in mDataset can appear.
                            if (mMapContactByEntry.containsKey(id)) {
                                ContactEntry entry = mMapContactByEntry.get(id);
                                PhoneEntry phoneEntry = new PhoneEntry(phone, phoneNumberLabel);
                                if (entry.getPhoneNumbers() == null) entry.setPhoneNumbers(new ArrayList<PhoneEntry>());
                                // Duplicate check relies on PhoneEntry equality, so repeated
                                // filtering does not keep appending the same number to the shared
                                // contact.
                                if (!entry.getPhoneNumbers().contains(phoneEntry))
                                    entry.addPhoneNumber(phoneEntry);
                                // A contact already matched by name is not listed a second time.
                                if (!listTmp.contains(entry))
                                    listTmp.add(entry);
                            }
                            }
                        }
                        // Closed after the loop so the address-book query's cursor is released on
                        // each filter pass.
                        cursorSystemContacts.close();
                    }
                }

                // Same ordering as the constructor, so filtered results keep isITT() contacts and
                // numbered contacts at the top.
                Collections.sort(listTmp, new Comparator<ContactEntry>() {
                    @Override
                    public int compare(ContactEntry c1, ContactEntry c2) {
                        if (c1.isITT() && !c2.isITT())
                            return -1;
                        else if (!c1.isITT() && c2.isITT())
                            return 1;

                        boolean c1WithNumber = c1.hasPhoneNumber();
                        boolean c2WithNumber = c2.hasPhoneNumber();

                        if (c1WithNumber && c2WithNumber)
                            return c1.getDisplayName().compareTo(c2.getDisplayName());
                        else if (c1WithNumber && !c2WithNumber)
                            return -1;
                        else if (!c1WithNumber && c2WithNumber)
                            return 1;
                        else
                            return c1.getDisplayName().compareTo(c2.getDisplayName());
                    }
                });

                FilterResults filterResults = new FilterResults();
                filterResults.values = listTmp;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stored together with the list so the bold highlighting in onBindViewHolder
                // refers to the query that produced these rows.
                mCurrentFilter = constraint.toString();
                mFilteredDataset.clear();
                // The cast holds because performFiltering always puts an ArrayList in values.
                mFilteredDataset.addAll((ArrayList<ContactEntry>) results.values);
                notifyDataSetChanged();
            }
        };

        updateContactsMap(mDataset);
    }

    /**
     * Replaces the whole map rather than updating it, dropping ids no longer in the given list;
     * the lock matches the one performFiltering takes while reading and writing this map.
     */
    public void updateContactsMap(List<ContactEntry> contacts) {
        synchronized (mDataset) {
        mMapContactByEntry = new HashMap<>();
        for (ContactEntry contact : contacts)
            mMapContactByEntry.put(contact.getId(), contact);
        }
    }

    /**
     * Resets the rows to the isITT-only list whatever filter text was last typed, rebuilds the id
     * map, then redraws.
     */
    public void updateContactsList() {
        mFilteredDataset.clear();
        for (ContactEntry contact : mDataset)
            if (contact.isITT())
                mFilteredDataset.add(contact);
        updateContactsMap(mDataset);
        notifyDataSetChanged();
    }

    /**
     * Caches view lookups for one row of newchat_contact_entry; the view ids it looks up must
     * exist in that layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mContactNameTextView;
        public TextView mContactExtTextView;
        public TextView mContactExtLabel;
        public CircleImageView mContactPhotoCircleImageView;
        public
        TextView mContactInitialsTextView;
        public CardView mContactCardView;


        public ViewHolder(View v) {
            super(v);
            mView = v;
            mContactCardView = v.findViewById(R.id.cardView);
            mContactPhotoCircleImageView = v.findViewById(R.id.contact_photo);
            mContactInitialsTextView = v.findViewById(R.id.contact_extension);
            mContactNameTextView = v.findViewById(R.id.search_contact_name);
            mContactExtTextView = v.findViewById(R.id.search_contact_extension_text);
            mContactExtLabel = v.findViewById(R.id.search_contact_extension_label);
        }
    }

    /**
     * Built once in the constructor; getFilter always returns this same instance.
     */
    protected Filter mFilter;

    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Queries phone rows in the system address book whose number or normalized number contains the
     * given text. Example: "123" becomes the argument "%123%" for both data1 (Phone.NUMBER) and
     * data4 (Phone.NORMALIZED_NUMBER). The caller must close the returned cursor.
     */
    public Cursor getListOfContactNames(String name) {
        ContentResolver cr = LifeCycleHelper.getInstance().getAppContentResolver();
        String[] projection =
                {
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                };

        String[] selectionArgs = new String[]{"%" + name + "%", "%" + name + "%"};

        return (cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "data1 LIKE ? OR data4 LIKE ?", selectionArgs, null));
    }

    /**
     * True when any whitespace-separated word of value starts with matchingFragment; both sides
     * arrive already accent-stripped and upper-cased. Example: "JEAN DUPONT" with "DU" splits into
     * JEAN and DUPONT and returns true on DUPONT.
     */
    private boolean oneWordStartWith(String value, String matchingFragment) {
        String[] parts = value.split("\\s+");
        for (String part : parts)
            if (part.startsWith(matchingFragment)) return true;

        return false;
    }

    @NonNull
    @Override
    public SearchContactNewConvEmptyStateAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View newConvContactEntry = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.newchat_contact_entry, parent, false);
        return new SearchContactNewConvEmptyStateAdapter.ViewHolder(newConvContactEntry);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchContactNewConvEmptyStateAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Guards against a position past the end of the list.
        if (null != mFilteredDataset && position < mFilteredDataset.size()) {
            synchronized (mDataset) {
            ContactEntry currentContact = mFilteredDataset.get(position);
            SpannableStringBuilder spb1 = new SpannableStringBuilder(currentContact.getDisplayName());
            SpannableStringBuilder spb2 = new SpannableStringBuilder("");
            // A row counts as a number match only when a filter is set and one of its numbers,
            // once cleaned by PhoneHelper, contains the filter text.
            boolean isPhone = !mCurrentFilter.isEmpty() && currentContact.getPhoneNumbers().stream().anyMatch(phoneEntry -> phoneEntry.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(phoneEntry.getPhoneNumber()).contains(mCurrentFilter));
            if (isPhone) {
                String phoneNum = "";
                // Keeps the last matching number in the list, not the first.
                for (PhoneEntry pe : currentContact.getPhoneNumbers()) {
                    if (pe.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(pe.getPhoneNumber()).contains(mCurrentFilter))
                        phoneNum = pe.getPhoneNumber();
                }

                // The index is taken in the raw, uncleaned number, so formatting characters can
                // stop it from being found; then the number is shown without bold. Example: number
                // "0612345678" and filter "234" give start 3, so characters 3 to 6 are bolded.
                int start = StringUtils.stripAccents(phoneNum.toUpperCase()).indexOf(StringUtils.stripAccents(mCurrentFilter).toUpperCase());
                if (start >= 0) {
                    spb2 = new SpannableStringBuilder(phoneNum);
                    spb2.setSpan(new StyleSpan(Typeface.BOLD), start, start + mCurrentFilter.length(), 0);
                } else {
                    spb2 = new SpannableStringBuilder(phoneNum);
                }
            }
            // Holders are recycled, so the label and both click listeners are reset before each
            // bind to avoid leftovers from a previous contact.
            holder.mContactExtLabel.setText("");
            holder.mContactNameTextView.setText(spb1, TextView.BufferType.SPANNABLE);
            holder.mView.setOnClickListener(null);
            holder.mContactCardView.setOnClickListener(null);
            if (isPhone)
                holder.mContactExtTextView.setText(spb2, TextView.BufferType.SPANNABLE);

            // Rows whose first entry has a number use that number for the picture and for the tap
            // action; the other rows are handled by the else branch below.
            if (currentContact.getPhoneNumbers() != null && currentContact.getPhoneNumbers().size() > 0 && currentContact.getPhoneNumber(0).getPhoneNumber() != null) {
                String cleanNumber = currentContact.getPhoneNumber(0).getPhoneNumber();
                if (!isPhone)
                    holder.mContactExtTextView.setText(cleanNumber);

                // The label always comes from the first number, even when a later number was the
                // one bolded.
                holder.mContactExtLabel.setText(currentContact.getPhoneNumbers().get(0).getPhoneNumberLabel());

                // Numbers under 6 characters are prefixed with the company number and a comma
                // before the picture lookup. Example: "1234" becomes the company number, a comma,
                // then "1234".
                if (cleanNumber != null && cleanNumber.length() < 6) {
                    cleanNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + cleanNumber;
                }

                RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mContactPhotoCircleImageView, holder.mContactCardView, holder.mContactInitialsTextView, cleanNumber, null);

                holder.mContactInitialsTextView.setTextSize(16);
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The outer catch also covers the loading checks, so any exception during
                        // a tap is printed and the tap is ignored.
                        try {
                            if (currentContact.getPhoneNumbers().get(0) == null)
                                return;

                            boolean isLoading = false;
                            // The loading flag is only read when the host is a
                            // StartNewChatActivity; any other host is treated as not loading.
                            if (mParentActivity instanceof StartNewChatActivity) {
                                isLoading = ((StartNewChatActivity) mParentActivity).isLoading();
                            }

                            if (isLoading)
                                return;

                            try {
                                // When logged in to UCaaS the command is "ucaascontext create"
                                // with device id, the "vmid" preference, the current context
                                // number and the cleaned first number; otherwise it is
                                // "conversation opendirectmessage" without the context number.
                                if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                    if (currentContact instanceof UCaaSContactEntry) {
                                        // For a UCaaSContactEntry nothing is sent unless an
                                        // extension phone-number context exists.
                                        if (UCaaSHelper.getInstance().getExtensionPhoneNumberContext() != null){
                                            List<String> cmdList = new ArrayList<>();
                                            cmdList.add("ucaascontext" + " create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                                    + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmdList.toArray(new String[0]));

                                            // Setting loading after sending makes later taps
                                            // return early at the isLoading check while the
                                            // command is being handled.
                                            if (mParentActivity instanceof StartNewChatActivity) {
                                                ((StartNewChatActivity) mParentActivity).setLoading();
                                            }
                                        }
                                    }
                                    else {
                                        List<String> cmdList = new ArrayList<>();
                                        cmdList.add("ucaascontext" + " create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                                + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                        ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmdList.toArray(new String[0]));
                                        if (mParentActivity instanceof StartNewChatActivity) {
                                            ((StartNewChatActivity) mParentActivity).setLoading();
                                        }
                                    }
                                }
                                else {
                                    List<String> cmdList = new ArrayList<>();
                                    cmdList.add("conversation" + " opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                            + PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmdList.toArray(new String[0]));
                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        ((StartNewChatActivity) mParentActivity).setLoading();
                                    }
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // Contacts whose isITT() is true get no tap action here; their click listener
                // stays null from the reset above.
                if (!currentContact.isITT()) {
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Numbers are loaded through PhoneHelper only when the tap finds the
                            // contact's number list empty, so the list can be filled lazily on
                            // first tap.
                            if (currentContact.getPhoneNumbers().size() == 0)
                                PhoneHelper.getInstance().getContactsNumbers(currentContact);
                            if (currentContact.hasPhoneNumber() && currentContact.getPhoneNumbers().size() > 0 && currentContact.getPhoneNumbers().get(0) != null) {
                                try {
                                    boolean isLoading = false;
                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        isLoading = ((StartNewChatActivity) mParentActivity).isLoading();
                                    }

                                    if (!isLoading) {
                                        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                            // Both outcomes of this check send the same
                                            // ucaascontext create command; only the second wraps
                                            // it in its own try block.
                                            if (!UCaaSHelper.getInstance().isInExtContext() && PhoneHelper.getInstance()
                                                    .getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()).length() >= 5) {
                                                List<String> cmdList = new ArrayList<>();
                                                cmdList.add("ucaascontext" + " create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                                        + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                                ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmdList.toArray(new String[0]));

                                                if (mParentActivity instanceof StartNewChatActivity) {
                                                    ((StartNewChatActivity) mParentActivity).setLoading();
                                                }
                                            } else {
                                                try {
                                                    List<String> cmdList = new ArrayList<>();
                                                    cmdList.add("ucaascontext" + " create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                                            + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmdList.toArray(new String[0]));
                                                    if (mParentActivity instanceof StartNewChatActivity) {
                                                        ((StartNewChatActivity) mParentActivity).setLoading();
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        } else {
                                            List<String> cmdList = new ArrayList<>();
                                            cmdList.add("conversation" + " opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                                    + PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()));

                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmdList.toArray(new String[0]));
                                            if (mParentActivity instanceof StartNewChatActivity) {
                                                ((StartNewChatActivity) mParentActivity).setLoading();
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // Without a usable first number the picture is looked up by contact id, using the
                // display name alongside it.
                RBBUtils.applyUserPictureByID(holder.mView.getContext(), holder.mContactPhotoCircleImageView, holder.mContactCardView, holder.mContactInitialsTextView, currentContact.getId(), currentContact.getDisplayName());
                holder.mContactInitialsTextView.setTextSize(16);
                // Clears number text left from a recycled row unless a matching number was just
                // written.
                if (!isPhone)
                    holder.mContactExtTextView.setText("");
            }
            }
        }
    }

    @Override
    public int getItemCount() {

        // Counts only the visible filtered rows, not the full dataset.
        return mFilteredDataset.size();
    }
}
