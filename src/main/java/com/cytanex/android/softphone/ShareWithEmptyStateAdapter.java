/*
 * A RecyclerView adapter that lists contacts as share targets and opens a conversation with the
 * one tapped. The constructor sorts the given contact list in place and shows only its ITT entries
 * until a query arrives. getFilter's Filter searches names by word prefix, phone numbers by
 * substring and, with READ_CONTACTS granted, the device contacts provider, then hands the sorted
 * matches to publishResults. mDataset, mFilteredDataset, mMapContactByEntry and mCurrentFilter are
 * shared by the filter, the binding code and the update methods. A tap builds one text command
 * from the contact's first number and passes it to ExecuteCommandsFragment.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

/**
 * Rows come from mFilteredDataset, which is always a subset of mDataset chosen either by the ITT
 * rule or by the last published query.
 */
public class ShareWithEmptyStateAdapter extends RecyclerView.Adapter<ShareWithEmptyStateAdapter.ViewHolder>
                            implements Filterable {

    /**
     * Supplies the fragment manager for ExecuteCommandsFragment, and receives setLoading when it
     * is a ShareWithConvActivity.
     */
    private AppCompatActivity mParentActivity;
    /**
     * The full contact list, held by reference and sorted in place by the constructor, so the
     * caller's list order changes too; every filter pass reads it.
     */
    private List<ContactEntry> mDataset;
    /**
     * The rows on screen; getItemCount and onBindViewHolder read only this list, while
     * publishResults and updateContactsList replace its contents.
     */
    private ArrayList<ContactEntry> mFilteredDataset = new ArrayList<ContactEntry>();
    /**
     * Maps contact id to entry so provider cursor rows can be matched to entries in mDataset;
     * rebuilt by updateContactsMap and refilled during each non-empty filter pass.
     */
    HashMap<String, ContactEntry> mMapContactByEntry;
    /**
     * The last published query; while it is empty, onBindViewHolder skips number highlighting.
     */
    private String mCurrentFilter;

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CardView mContactCardView;
        public CircleImageView mContactPhotoCircleImageView;
        public TextView mContactInitialsTextView;
        public TextView mContactNameTextView;
        public TextView mContactExtTextView;
        public TextView mContactExtLabel;

        /**
         * Looks up the child views once per holder, so these ids must exist in the layout inflated
         * by onCreateViewHolder.
         */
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
     * Created in the constructor and returned unchanged by getFilter.
     */
    protected Filter mFilter;

    public ShareWithEmptyStateAdapter(AppCompatActivity parentActivity, List<ContactEntry> contacts) {
        mParentActivity = parentActivity;
        mDataset = contacts;
        System.out.println("ShareWithEmptyStateAdapter DATASET SIZE " + mDataset.size());
        // Order is ITT entries first, then entries with a phone number, then display name by
        // String.compareTo, which is case-sensitive. Example: A (ITT, no number, "Bob"), B (not
        // ITT, number, "Al"), C (ITT, number, "Zoe") sorts to C, A, B.
        Collections.sort(mDataset, new Comparator<ContactEntry>() {
            public int compare(ContactEntry entry1, ContactEntry entry2) {
                boolean bISITT = entry1.isITT();
                boolean b2ISITT = entry2.isITT();

                if(bISITT && !b2ISITT) {
                    return -1;
                } else if(!bISITT && b2ISITT) {
                    return 1;
                } else {
                    boolean b1HasPhone = entry1.hasPhoneNumber();
                    boolean b2HasPhone = entry2.hasPhoneNumber();

                    if(b1HasPhone && !b2HasPhone) {
                        return -1;
                    } else if(!b1HasPhone && b2HasPhone) {
                        return 1;
                    } else {
                        return entry1.getDisplayName().compareTo(entry2.getDisplayName());
                    }
                }
            }
        });
        // The initial view shows only ITT entries, the same set the filter returns for an empty
        // query.
        for(ContactEntry entry : mDataset) {
            if(entry.isITT()) {
                mFilteredDataset.add(entry);
            }
        }
        System.out.println("ShareWithEmptyStateAdapter mFilteredDataset SIZE " + mDataset.size());
        mCurrentFilter = "";
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                System.out.println("ShareWithEmptyStateAdapter performFiltering SIZE " + mDataset.size());
                String charString = constraint.toString();
                List<ContactEntry> filteredList = new ArrayList<>();
                // An empty query restores the ITT-only list rather than showing every contact.
                if (charString.isEmpty()) {
                    for(ContactEntry entry : mDataset) {
                        if (entry.isITT()) {
                            filteredList.add(entry);
                        }
                    }
                } else {
                    for (ContactEntry entry : mDataset) {
                        // Both sides are accent-stripped and upper-cased, then any
                        // whitespace-separated word of the name must start with the query.
                        // Example: "José Martín" with "mar" gives words JOSE and MARTIN; MARTIN
                        // starts with MAR, so it matches, while "tin" would not.
                        if (oneWordStartWith(StringUtils.stripAccents(entry.getDisplayName()).toUpperCase(),
                                StringUtils.stripAccents(charString).toUpperCase())) {
                            filteredList.add(entry);
                        } else if(entry.getPhoneNumbers().size() > 0) {
                            for(PhoneEntry phoneEntry : entry.getPhoneNumbers()) {
                                if(phoneEntry.getPhoneNumber() != null) {
                                    if (phoneEntry.getPhoneNumber().contains(charString)) {
                                        filteredList.add(entry);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The map is created if needed and refilled from mDataset so contact ids from
                    // the cursor below resolve to the current entries.
                    if(ShareWithEmptyStateAdapter.this.mMapContactByEntry == null) {
                        ShareWithEmptyStateAdapter.this.mMapContactByEntry = new HashMap<>();
                    }
                    for(ContactEntry entry : mDataset) {
                        mMapContactByEntry.put(entry.getId(), entry);
                    }
                    Context ctx = LifeCycleHelper.getInstance().getAppContext();
                    // Without READ_CONTACTS the provider is skipped and only the in-memory matches
                    // above are returned.
                    if(ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        Cursor cur = getListOfContactNames(charString);
                        // Column indexes follow the projection in getListOfContactNames: 0 is
                        // CONTACT_ID, 1 LABEL, 2 NUMBER. Rows whose contact id is not in the map
                        // are ignored.
                        while (cur.moveToNext()) {
                            String ID = cur.getString(0);
                            String number = cur.getString(2);
                            String numberLabel = cur.getString(1);
                            if (mMapContactByEntry.containsKey(ID)) {
                                ContactEntry contactEntry = mMapContactByEntry.get(ID);
                                // The matched number is appended to the shared ContactEntry
                                // itself, so it stays on that entry after filtering; contains
                                // relies on PhoneEntry.equals to avoid adding it twice.
                                PhoneEntry phoneEntry = new PhoneEntry(number, numberLabel);
                                if (contactEntry.getPhoneNumbers() == null) {
                                    contactEntry.setPhoneNumbers(new ArrayList<PhoneEntry>());
                                }
                                if (!contactEntry.getPhoneNumbers().contains(phoneEntry)) {
                                    contactEntry.addPhoneNumber(phoneEntry);
                                }
                                // An entry already matched by name or stored number is not added
                                // again.
                                if (!filteredList.contains(contactEntry)) {
                                    filteredList.add(contactEntry);
                                }
                            }
                        }
                        cur.close();
                    }
                }

                // The same ordering as the constructor, so filtered results keep ITT, has-number,
                // then name order.
                Collections.sort(filteredList, new Comparator<ContactEntry>() {
                    public int compare(ContactEntry entry1, ContactEntry entry2) {
                        boolean bISITT = entry1.isITT();
                        boolean b2ISITT = entry2.isITT();

                        if(bISITT && !b2ISITT) {
                            return -1;
                        } else if(!bISITT && b2ISITT) {
                            return 1;
                        } else {
                            boolean b1HasPhone = entry1.hasPhoneNumber();
                            boolean b2HasPhone = entry2.hasPhoneNumber();

                            if(b1HasPhone && !b2HasPhone) {
                                return -1;
                            } else if(!b1HasPhone && b2HasPhone) {
                                return 1;
                            } else {
                                return entry1.getDisplayName().compareTo(entry2.getDisplayName());
                            }
                        }
                    }
                });

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                System.out.println("ShareWithEmptyStateAdapter filterResults SIZE " + filteredList.size());
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mCurrentFilter = constraint.toString();
                mFilteredDataset.clear();
                mFilteredDataset.addAll((List<ContactEntry>) results.values);
                notifyDataSetChanged();
            }
        };

        updateContactsMap(mDataset);

    }

    /**
     * Replaces the map with a new one rather than clearing it; with duplicate ids the later entry
     * in the list wins.
     */
    public void updateContactsMap(List<ContactEntry> contacts) {
        mMapContactByEntry = new HashMap<>();
        for(ContactEntry entry : contacts) {
            mMapContactByEntry.put(entry.getId(), entry);
        }
    }

    /**
     * Rebuilds the ITT-only rows from the current contents of mDataset and refreshes the map.
     * mCurrentFilter is left unchanged, so highlighting still uses the last published query.
     */
    public void updateContactsList() {
        mFilteredDataset.clear();
        for(ContactEntry entry : mDataset) {
            if(entry.isITT()) {
                mFilteredDataset.add(entry);
                System.out.println("OK IM ITT");
            } else {
                System.out.println("OK IM NOT ITT");
            }
        }

        updateContactsMap(mDataset);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Returns phone data rows whose NUMBER or NORMALIZED_NUMBER contains the text anywhere, since
     * it is wrapped in % wildcards ("123" becomes "%123%"). The value goes in as selection
     * arguments, not into the SQL text. The caller must close the cursor.
     */
    public Cursor getListOfContactNames(String name) {
        ContentResolver cr = LifeCycleHelper.getInstance().getAppContentResolver();

        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.NUMBER};

        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?"
                + " OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";

        String[] selectionArgs = new String[] {"%" + name + "%", "%" + name + "%"};

        return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    /**
     * True when any whitespace-separated word of s1 starts with s2. Leading whitespace in s1
     * yields an empty first word, which matches only an empty s2.
     */
    private boolean oneWordStartWith(String s1, String s2) {
        String[] parts = s1.split("\\s+");
        for(String part : parts) {
            if(part.startsWith(s2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.newchat_contact_entry, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        System.out.println("onBindViewHolder STARTSTARTSTARTSTARTSTART");
        // Positions beyond the current list leave the holder's views as they were.
        if (mFilteredDataset != null && position < mFilteredDataset.size()) {
            System.out.println("onBindViewHolderonBindViewHolderonBindViewHolderonBindViewHolder");
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final ContactEntry currentContact = mFilteredDataset.get(position);

            SpannableStringBuilder strBuilder = new SpannableStringBuilder(currentContact.getDisplayName());
            SpannableStringBuilder sBuilderPhoneNumber = new SpannableStringBuilder();

            boolean bUsePhoneNumber = false;
            // Highlighting applies only while a query is active and one of the contact's numbers,
            // after getCleanNumber, contains it.
            if(!mCurrentFilter.isEmpty()) {
                for(PhoneEntry entry : currentContact.getPhoneNumbers()) {
                    if(entry.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(entry.getPhoneNumber()).contains(mCurrentFilter)) {
                        bUsePhoneNumber = true;
                        break;
                    }
                }
                if(bUsePhoneNumber) {
                    String phoneNumber = "";
                    // No break here, so the last matching number is the one displayed.
                    for(PhoneEntry entry : currentContact.getPhoneNumbers()) {
                        if(entry.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(entry.getPhoneNumber()).contains(mCurrentFilter)) {
                            phoneNumber = entry.getPhoneNumber();
                        }
                    }
                    // The bold span starts where the query occurs in the raw number and covers the
                    // query's length. Example: number "+15551234" with query "555" gives start 2,
                    // bolding characters 2 to 4. If the query matched only the cleaned form, start
                    // is -1 and the number is shown unbolded.
                    int start = StringUtils.stripAccents(phoneNumber.toUpperCase()).indexOf(StringUtils.stripAccents(mCurrentFilter).toUpperCase());
                    if(start >= 0) {
                        sBuilderPhoneNumber = new SpannableStringBuilder(phoneNumber);
                        sBuilderPhoneNumber.setSpan(
                                new StyleSpan(android.graphics.Typeface.BOLD), // Span to add
                                start,                                 // Start of the span (inclusive)
                                start + mCurrentFilter.length(),                      // End of the span (exclusive)
                                0
                        );
                    } else {
                        sBuilderPhoneNumber = new SpannableStringBuilder(phoneNumber);
                    }
                }
            }
            // Clears the label and both click listeners left over from the holder's previous
            // binding before this row sets its own.
            holder.mContactExtLabel.setText("");

            holder.mContactNameTextView.setText(strBuilder, TextView.BufferType.SPANNABLE);

            holder.mView.setOnClickListener(null);
            holder.mContactCardView.setOnClickListener(null);

            if(bUsePhoneNumber) {
                holder.mContactExtTextView.setText(sBuilderPhoneNumber, TextView.BufferType.SPANNABLE);
            }
            // This branch handles contacts whose first number is present; that number and its
            // label are shown unless a highlighted match already fills the number view.
            if(currentContact.getPhoneNumbers() != null && currentContact.getPhoneNumbers().size() > 0 && currentContact.getPhoneNumber(0).getPhoneNumber() != null) {
                String phoneNumber = currentContact.getPhoneNumber(0).getPhoneNumber();
                if(!bUsePhoneNumber) {
                    holder.mContactExtTextView.setText(phoneNumber);
                }
                holder.mContactExtLabel.setText(currentContact.getPhoneNumbers().get(0).getPhoneNumberLabel());
                // Numbers shorter than six characters get the company number and a comma prefixed,
                // only for the picture lookup; the displayed text is unchanged. Example: "1234"
                // becomes the company number followed by ",1234".
                if(phoneNumber != null && phoneNumber.length() < 6) {
                    phoneNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumber;
                }
                RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mContactPhotoCircleImageView, holder.mContactCardView, holder.mContactInitialsTextView, phoneNumber, null);
                holder.mContactInitialsTextView.setTextSize(16);

                // Tapping shows the loading state, then sends one command. When logged in to UCaaS
                // it sends "ucaascontext create" with device id, the vmid preference, the current
                // context number and the contact's first number; otherwise "conversation
                // opendirectmessage" without the context number.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Any exception in the handler, including an empty number list, is
                            // printed and swallowed, so a failed tap does nothing visible beyond
                            // setLoading.
                            if (currentContact.getPhoneNumbers().get(0) == null) {
                                return;
                            }
                            try {
                                if(mParentActivity instanceof ShareWithConvActivity) {
                                    ((ShareWithConvActivity)mParentActivity).setLoading();
                                }
                                if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                    // Both sides of this check build the same command; the else
                                    // side only adds its own catch around it.
                                    if(!UCaaSHelper.getInstance().isInExtContext() && PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()).length() >= 5) {
                                        List<String> commands = new ArrayList<>();
                                        commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                        // The command array is handed to ExecuteCommandsFragment
                                        // with the key "COMMAND_KEY_OPEN" through the activity's
                                        // fragment manager.
                                        ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                    } else {
                                        try {
                                            List<String> commands = new ArrayList<>();
                                            commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                        } catch(Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                } else {
                                    List<String> commands = new ArrayList<>();
                                    // Outside UCaaS the command carries the device id, the vmid
                                    // preference and the contact's first number.
                                    commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Without a usable first number, only non-ITT rows get a click listener; an ITT
                // row here stays unclickable because its listener was cleared above.
                if(!currentContact.isITT()) {
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Numbers are loaded on demand when the list is empty; the tap then
                            // proceeds only if the contact now reports a number and the first
                            // entry is non-null, otherwise nothing happens.
                            if(currentContact.getPhoneNumbers().size() == 0 ) {
                                PhoneHelper.getInstance().getContactsNumbers(currentContact);
                            }
                            if (currentContact.hasPhoneNumber() && currentContact.getPhoneNumbers().size() > 0 && currentContact.getPhoneNumbers().get(0) != null) {
                                try {
                                    try {
                                        if(mParentActivity instanceof ShareWithConvActivity) {
                                            ((ShareWithConvActivity)mParentActivity).setLoading();
                                        }
                                        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                            // Same command choice as the numbered branch above,
                                            // using the number loaded on tap.
                                            if(!UCaaSHelper.getInstance().isInExtContext()&& PhoneHelper.getInstance().getCleanNumber(currentContact.getPhoneNumber(0).getPhoneNumber()).length() >= 5) {
                                                List<String> commands = new ArrayList<>();
                                                commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                                ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                            } else {
                                                try {
                                                    List<String> commands = new ArrayList<>();
                                                    commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                                } catch(Exception ee) {
                                                    ee.printStackTrace();
                                                }
                                            }
                                        } else {
                                            List<String> commands = new ArrayList<>();
                                            commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                            ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                                        }
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                // With no number to look up, the picture is resolved by contact id and display
                // name.
                RBBUtils.applyUserPictureByID(holder.mView.getContext(), holder.mContactPhotoCircleImageView, holder.mContactCardView, holder.mContactInitialsTextView, currentContact.getId(), currentContact.getDisplayName());
                holder.mContactInitialsTextView.setTextSize(16);
                // Clears any number left by a recycled holder unless a highlighted match was just
                // set.
                if(!bUsePhoneNumber) {
                    holder.mContactExtTextView.setText("");
                }
            }
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the filtered list, matching the position guard in onBindViewHolder.
        return mFilteredDataset.size();
    }



}
