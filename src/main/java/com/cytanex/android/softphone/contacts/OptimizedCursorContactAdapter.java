/*
 * Turns rows of a contact cursor into list item views that show a picture, the first name, the
 * rest of the name, the contact id, and a letter header wherever the name's first letter changes
 * from the row before. newView inflates the item layout, which is looked up by name at runtime,
 * and stores its child views in a ViewHolder kept as the view's tag. bindView reads column 0 as
 * the id, column 1 as the image url and column 2 as the name, then fills that holder. Tapping the
 * card looks the contact up by id and opens a details screen chosen by the entry's type. bindView
 * moves the cursor back one row and then forward again, so the cursor must be left on the row
 * being bound.
 */
package com.cytanex.android.softphone.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.softphone.ContactInfosActivity;
import com.cytanex.android.softphone.ContactUCaaSInfosActivity;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class OptimizedCursorContactAdapter extends SimpleCursorAdapter {
    protected Context mContext;

    public OptimizedCursorContactAdapter(Context context, int layout, Cursor c,
                                         String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.mContext = context;
    }



    /**
     * Finds a resource id by type and name in the application's own package, using the app context
     * from LifeCycleHelper. getIdentifier returns 0 when nothing matches.
     */
    public static int getID(String resource,
                            String identifier) {
        return LifeCycleHelper
                .getInstance()
                .getAppContext()
                .getResources()
                .getIdentifier(identifier, resource,
                        LifeCycleHelper.getInstance().getAppContext()
                                .getPackageName());
    }

    /**
     * A null entry from the lookup does nothing. UCaaSContactEntry is tested first because it is
     * also a ContactEntry and would otherwise fall into the general screen. FLAG_ACTIVITY_NEW_TASK
     * lets the activity start from a context that may not be an Activity.
     */
    private void showContactInfos(ContactEntry contact) {
        if (contact == null)
            return;

        if (contact instanceof UCaaSContactEntry) {
            Intent intent = new Intent(mContext, ContactUCaaSInfosActivity.class);
            intent.putExtra("contactid", contact.getId());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, ContactInfosActivity.class);
            intent.putExtra("contactid", contact.getId());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();


        // The cursor's projection must keep this column order. Column 2 is read again below for
        // the previous row.
        final String contactId = cursor.getString(0);
        final String contactImgUrl = cursor.getString(1);
        final String contactName = cursor.getString(2);


        RBBUtils.applyUserPictureByID(context, holder.contact_photo, holder.cardView, holder.contact_extension, contactId, contactName);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is resolved when the card is tapped, from the id captured for this
                // row, not when the row is bound.
                showContactInfos(PhoneHelper.getInstance().getContactEntryFromId(contactId));
            }
        });

        Typeface robotoMediumFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Medium.ttf");
        holder.contact_name.setTypeface(robotoMediumFont);

        // A name with a space gives only its first word, so "Ana Maria Lopez" shows "Ana". The
        // trailing empty pieces from split are dropped, so "Ana " counts as one word.
        String firstName = contactName;
        if (contactName.split(" ").length > 1)
            firstName = contactName.split(" ")[0];

        holder.contact_name.setText(firstName);


        Typeface regularFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Regular.ttf");
        holder.contact_lastname.setTypeface(regularFont);

        String lastname = "";
        // Everything from the first space onward is kept, leading space included, so "Ana Maria
        // Lopez" gives " Maria Lopez". A single word gives "".
        if (contactName.split(" ").length > 1)
            lastname = contactName.substring(contactName.indexOf(" "));

        holder.contact_lastname.setText(lastname);
        holder.contact_uri.setText(contactId);


        // The name must be non-empty, because charAt(0) throws on "".
        String sectionLetter = String.valueOf(contactName.charAt(0)).toUpperCase();
        // Row views are recycled, so the header is hidden first; otherwise a reused view could
        // keep the header it showed for another row.
        holder.separatorLetter.setVisibility(View.GONE);

        // The header appears only when the previous row's first letter differs: "bob" followed by
        // "Bea" both give "B", so no header. On the first row moveToPrevious returns false, and
        // the header is always shown.
        if (cursor.moveToPrevious()) {
            String previousName = cursor.getString(2);
            String letter = String.valueOf(previousName.charAt(0)).toUpperCase();

            if (!letter.equals(sectionLetter)) {
                holder.separatorLetter.setVisibility(View.VISIBLE);
                holder.separatorLetter.setText(sectionLetter);
            }

        } else {
            holder.separatorLetter.setVisibility(View.VISIBLE);
            holder.separatorLetter.setText(sectionLetter);
        }

        holder.separatorLetter.setTypeface(robotoMediumFont);

        // moveToPrevious moves even when it returns false (from row 0 to before-first), so this
        // one call puts the cursor back on the original row in both branches.
        cursor.moveToNext();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int contactDetailsResourceId = getID("layout", "contact_entry");

        View view = inflater.inflate(contactDetailsResourceId, parent, false);
        ViewHolder holder = new ViewHolder();


        holder.contact_uri = (TextView) view.findViewById(getID("id", "contact_uri"));
        holder.contact_photo = (CircleImageView) view.findViewById(getID("id", "contact_photo"));
        holder.contact_extension = (TextView) view.findViewById(getID("id", "contact_extension"));
        holder.contact_name = (TextView) view.findViewById(getID("id", "contact_name"));
        holder.separatorLetter = (TextView) view.findViewById(getID("id", "separatorLetter"));
        holder.contact_lastname = (TextView) view.findViewById(getID("id", "contact_lastname"));
        holder.cardView = (CardView) view.findViewById(getID("id", "cardView"));
        // The holder travels with the view, so bindView reuses the child views without looking
        // them up again.
        view.setTag(holder);

        return view;
    }

    /**
     * Child views of one inflated row, filled once in newView and read in every bindView.
     */
    static class ViewHolder {
        TextView contact_uri;
        CircleImageView contact_photo;
        TextView contact_extension;
        TextView contact_name;
        TextView separatorLetter;
        TextView contact_lastname;
        CardView cardView;
    }
}
