package com.cytanex.android.softphone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dial pad suggestions: the contacts (company directory and phone book, in the order given) with
 * a number containing the digits dialled so far, each shown with that number. A tap calls it.
 */
public class SearchContactsDialpadAdapter extends RecyclerView.Adapter<SearchContactsDialpadAdapter.ViewHolder> implements Filterable {

    private final AppCompatActivity mParentActivity;
    private final List<ContactEntry> mDataset;
    /**
     * Rows shown: each contact with the number that matched.
     */
    private final List<ContactEntry> mFilteredContacts = new ArrayList<>();
    private final List<String> mFilteredNumbers = new ArrayList<>();
    protected Filter mFilter;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CardView mContactCardView;
        public CircleImageView mContactPhoto;
        public TextView mContactInitials;
        public TextView mContactName;
        public TextView mContactNumber;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContactCardView = (CardView) view.findViewById(R.id.cardView);
            mContactPhoto = (CircleImageView) view.findViewById(R.id.contact_photo);
            mContactInitials = (TextView) view.findViewById(R.id.contact_extension);
            mContactName = (TextView) view.findViewById(R.id.search_contact_name);
            mContactNumber = (TextView) view.findViewById(R.id.search_contact_extension_text);
        }
    }

    public SearchContactsDialpadAdapter(AppCompatActivity activity, List<ContactEntry> contacts) {
        mParentActivity = activity;
        mDataset = contacts;
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String digits = constraint == null ? "" : constraint.toString();
                List<ContactEntry> contactsFound = new ArrayList<>();
                List<String> numbersFound = new ArrayList<>();
                if (!digits.isEmpty()) {
                    // Phone-book numbers are not loaded with the contacts: the matching ones come
                    // from the provider and are attached to their contacts.
                    Map<String, String> providerNumbers = getProviderNumbers(digits);
                    for (ContactEntry contact : mDataset) {
                        String number = null;
                        for (PhoneEntry phone : contact.getPhoneNumbers()) {
                            if (phone.getPhoneNumber() != null && PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(digits)) {
                                number = phone.getPhoneNumber();
                                break;
                            }
                        }
                        if (number == null) {
                            number = providerNumbers.get(contact.getId());
                        }
                        if (number != null) {
                            contactsFound.add(contact);
                            numbersFound.add(number);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = new Object[]{contactsFound, numbersFound};
                results.count = contactsFound.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Object[] values = (Object[]) results.values;
                mFilteredContacts.clear();
                mFilteredContacts.addAll((List<ContactEntry>) values[0]);
                mFilteredNumbers.clear();
                mFilteredNumbers.addAll((List<String>) values[1]);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Phone-book numbers containing the digits, by contact id (the first one found per contact).
     */
    private Map<String, String> getProviderNumbers(String digits) {
        Map<String, String> numbers = new HashMap<>();
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return numbers;
        }
        ContentResolver cr = LifeCycleHelper.getInstance().getAppContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.DATA1 + " LIKE ?" + " OR " + ContactsContract.Data.DATA4 + " LIKE ?",
                new String[]{"%" + digits + "%", "%" + digits + "%"},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!numbers.containsKey(cursor.getString(0))) {
                    numbers.put(cursor.getString(0), cursor.getString(1));
                }
            }
            cursor.close();
        }
        return numbers;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_contact_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactEntry contact = mFilteredContacts.get(position);
        final String number = mFilteredNumbers.get(position);
        holder.mContactName.setText(contact.getDisplayName());
        holder.mContactNumber.setText(RBBUtils.formatPhoneNumber(number));
        RBBUtils.applyUserPictureByID(mParentActivity, holder.mContactPhoto, holder.mContactCardView, holder.mContactInitials, contact.getId(), contact.getDisplayName());
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIPHelper.getInstance().setLastCallInitFrom("dialpad");
                PhoneHelper.getInstance().preCallIntent(number, mParentActivity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilteredContacts.size();
    }
}
