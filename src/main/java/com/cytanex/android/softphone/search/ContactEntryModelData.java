/*
 * Turns a ContactEntry into a search result row with name, picture and click actions. filter
 * stores the query in mCurrFilter and matches it against the display name and the contact's phone
 * numbers, loading numbers when the entry has none. assignValues then uses the stored query to
 * pick which number feeds the picture and extension, so the chosen number follows the current
 * query. The card area calls a single number or opens details, while the rest of the row always
 * opens details; initializeViewHolder prepares the view with a holder under the CONTACT tag key.
 */
package com.cytanex.android.softphone.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Model to read and store Data from {@link com.cytanex.android.softphone.contacts.ContactEntry}
 */
public class ContactEntryModelData extends ASearchEntryModelData<ContactEntry> {


    /**---MEMBER VARIABLES-----------------------------------------------------------*/
    private String mCurrFilter = "";

    /**---CONSTRUCTORS----------------------------------------------------------------*/
    public ContactEntryModelData(ContactEntry contactEntry) {
        super(EEntryType.CONTACT, contactEntry);
    }

    /**---OVERRIDE METHODS------------------------------------------------------------*/
    /**
     * Assign Variables from Holder to the Values and set listener
     *
     * @param convertView
     */
    @Override
    public void assignValues(final View convertView) {

        // recycle ViewHolder
        final ViewHolder holder = (ViewHolder) convertView.getTag(getEntryType().getTagKey());
        holder.search_contact_name.setText(mData.getDisplayName());

        String extension = null;
        if (mData.getPhoneNumbers().size() > 0) {

            String searchResult = "";
            for (PhoneEntry phone : mData.getPhoneNumbers()) {
                // mCurrFilter comes from the last filter call. If filter has not run, it is empty
                // and the first number matches. The query is tried raw first, then passed through
                // getCleanNumber.
                if (PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(mCurrFilter)) {
                    searchResult = phone.getPhoneNumber();
                    break;
                } else if (PhoneHelper.getInstance().getCleanNumber(phone.getPhoneNumber()).contains(PhoneHelper.getInstance().getCleanNumber(mCurrFilter))) {
                    searchResult = phone.getPhoneNumber();
                    break;
                }
            }

            // No number matched the query, so the first number is used.
            if (searchResult.isEmpty()) {
                searchResult = mData.getPhoneNumbers().get(0).getPhoneNumber();
            }

            // For ITT contacts the first number marked as a Centrex extension becomes the
            // extension; other contacts keep none.
            if (mData.isITT()) {
                for (PhoneEntry phone : mData.getPhoneNumbers()) {


                    if (phone.isCentrexExtension()) {
                        extension = phone.getPhoneNumber();
                        break;
                    }

                }


            }

            // An extension shorter than six characters, e.g. "1234", is replaced by the Centrex
            // company number, a comma and the chosen number.
            if (extension != null && extension.length() < 6) {
                extension = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + searchResult;
            }

            holder.contact_photo.setImageDrawable(UserHelper.getInstance().getSmallPictureDrawable(extension, convertView.getContext()));

            //Nummer(n) vorhanden
        } else {
            holder.contact_photo.setImageDrawable(UserHelper.getInstance().getSmallPictureDrawable(mData.getDisplayName(), convertView.getContext()));
        }

        // With an extension the picture and extension text come from it; without one the picture
        // is resolved from the contact id and display name.
        if (extension != null) {
            RBBUtils.applySmallUserPicture(convertView.getContext(), holder.contact_photo, holder.cardView, holder.contact_extension, extension, null);
            holder.search_contact_extension_text.setText(extension);
        } else {
            RBBUtils.applyUserPictureByID(convertView.getContext(), holder.contact_photo, holder.cardView, holder.contact_extension, mData.getId(), mData.getDisplayName());
        }

        // Numbers are loaded only after the picture was set, so a contact that had none is still
        // pictured by display name on this bind.
        if (mData.getPhoneNumbers().size() == 0) {
            PhoneHelper.getInstance().getContactsNumbers(mData);
        }

        List<PhoneEntry> numbers = new ArrayList<>();
        if (mData.getPhoneNumbers().size() > 0) {
            for (PhoneEntry phone : mData.getPhoneNumbers()) {
                if (PushAppHelper.getInstance().isiTTDid(phone.getPhoneNumber()))
                    numbers.add(phone);
            }
        }

        //SET ONCLICKLISTENER
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the card loads numbers if missing, then calls directly when there is
                // exactly one, opens details when there are several, and does nothing when there
                // are none.
                if (mData.getPhoneNumbers().size() == 0) {
                    PhoneHelper.getInstance().getContactsNumbers(mData);
                }

                if (mData.getPhoneNumbers().size() == 1) {
                    launchCallActivity(convertView.getContext(), mData.getPhoneNumber(0).getPhoneNumber());
                } else if (mData.getPhoneNumbers().size() > 1) {
                    showContactInfos(v.getContext(), mData);
                }

            }


        });

        // Tapping anywhere else on the row opens the contact details.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactInfos(view.getContext(), mData);
            }
        });
    }

    /**
     * Return if the Filter is correct ot not
     *
     * @param filter
     * @return
     */
    @Override
    public boolean filter(String filter) {
        // Stored before any check, so even a name match leaves the query for assignValues to pick
        // the number.
        mCurrFilter = filter;
        //check if possible name
        if (mData.getDisplayName().toUpperCase().contains(filter.toUpperCase())) {
            return true;
        }


        // Numbers are fetched by contact id only when the entry has none, and the fetched list
        // stays on the entry for later binds and clicks.
        if (mData.getPhoneNumbers().size() == 0) {
            mData.setPhoneNumbers(PushAppHelper.getInstance().getPhonesEntriesByID(mData.getId()));
        }


        // maybe parse phone number and check after interpretation
        for (PhoneEntry phoneEntry : mData.getPhoneNumbers()) {

            // Also comparing against the query passed through getCleanNumber lets a query
            // formatted unlike the stored number still match; a query with no digits (a name)
            // cleans to "", which every number contains, so it is not compared.
            if (PhoneHelper.getInstance().getCleanNumber(phoneEntry.getPhoneNumber()).contains(filter)) {
                return true;
            } else if (!PhoneHelper.getInstance().getCleanNumber(filter).isEmpty() && PhoneHelper.getInstance().getCleanNumber(phoneEntry.getPhoneNumber()).contains(PhoneHelper.getInstance().getCleanNumber(filter))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Initialize ViewHolder
     *
     * @param context
     * @param parent
     */
    @Override
    public View initializeViewHolder(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layout and view ids are resolved by name through getID.
        View convertView = inflater.inflate(getID("layout", "search_contact_entry"), parent, false);

        ContactEntryModelData.ViewHolder holder = new ContactEntryModelData.ViewHolder();

        holder.contact_photo = (CircleImageView) convertView.findViewById(getID("id", "contact_photo"));
        holder.search_contact_name = (TextView) convertView.findViewById(getID("id", "search_contact_name"));
        holder.contact_extension = (TextView) convertView.findViewById(getID("id", "contact_extension"));
        holder.search_contact_extension_text = (TextView) convertView.findViewById(getID("id", "search_contact_extension_text"));
        holder.cardView = (CardView) convertView.findViewById(getID("id", "cardView"));

        // The holder under the CONTACT tag key lets the adapter reuse this view only for contact
        // rows.
        convertView.setTag(getEntryType().getTagKey(), holder);
        return convertView;
    }

    static class ViewHolder {
        CardView cardView;
        CircleImageView contact_photo;
        TextView search_contact_name;

        TextView contact_extension;
        TextView contact_uri;
        TextView search_contact_extension_text;
    }

}
