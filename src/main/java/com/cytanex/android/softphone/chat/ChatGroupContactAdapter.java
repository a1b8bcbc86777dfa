/*
 * Builds the rows of a filterable contact picker for choosing group chat members, and decides
 * which rows can be tapped. getView reuses a cached ViewHolder for each row and loads a photo in
 * one of two ways: by the first phone number prefixed with the company number, or by contact id
 * when there is no phone. It then sets a click that asks the hosting ChatGroupActivity to add or
 * remove the contact, depending on whether the contact is in the selected list. The selected list
 * is held by reference and replaced through updateSelectedValues, which redraws the rows.
 * keepObject drives filtering, and layout and view ids are resolved by name at runtime through
 * getID.
 */
package com.cytanex.android.softphone.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.util.RBBUtils;
import com.tokenautocomplete.FilteredArrayAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

// ---------------------------------------------------------------------------
public class ChatGroupContactAdapter extends FilteredArrayAdapter<ContactEntry>
{
	/**
	 * Caches the child views of one inflated row, so findViewById runs only when the row is first
	 * created rather than on every bind.
	 */
	static class ViewHolder
	{
		CircleImageView contact_photo;
		TextView contact_extension_text;

		CheckBox contact_checkbox;
		TextView contact_uri;
		TextView contact_name;
		TextView contact_lastname;
		TextView contact_extension;
		CardView cardView;
	}

	private final Context context;
	/**
	 * Held by reference, not copied; both the checkbox state and the add-or-remove choice on click
	 * read it, so edits by its owner appear on the next redraw.
	 */
	private ArrayList<ContactEntry> mSelectedValues;
	private final ArrayList<ContactEntry> mFilteredValues;

	// ---------------------------------------------------------------------
	public ChatGroupContactAdapter(Context context, ArrayList<ContactEntry> values, ArrayList<ContactEntry> selectedValues)
	{
		// The row layout is found by resource name through getID; getIdentifier returns 0 when no
		// resource has that name.
		super(context, getID("layout", "group_contact_entry"), values);
		this.mSelectedValues = selectedValues;
		this.context = context;

		this.mFilteredValues = new ArrayList<ContactEntry>(values);
	}

	// ---------------------------------------------------------------------
	public void updateSelectedValues(ArrayList<ContactEntry> selectedValues)
	{
		this.mSelectedValues = selectedValues;
		// Redraws the rows so every visible checkbox matches the new selection.
		notifyDataSetChanged();
	}

	// ---------------------------------------------------------------------
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		final ContactEntry item = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null || convertView.getTag() == null)
		{
			// A recycled view without a holder tag is treated like no view at all, so a fresh row
			// is inflated and gets its own holder.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(getID("layout", "group_contact_entry"), parent, false);

			// Cache the viewHolder object inside the fresh view
			viewHolder = new ViewHolder();

			viewHolder.contact_name = (TextView) convertView.findViewById(getID("id", "contact_name"));
			viewHolder.contact_lastname = (TextView) convertView.findViewById(getID("id", "contact_lastname"));
			viewHolder.contact_photo = (CircleImageView) convertView.findViewById(getID("id", "contact_photo"));
			viewHolder.contact_uri = (TextView) convertView.findViewById(getID("id", "contact_uri"));
			viewHolder.contact_checkbox = (CheckBox) convertView.findViewById(getID("id", "contact_checkbox"));
			viewHolder.contact_extension_text = (TextView) convertView.findViewById(getID("id", "contact_extension_text"));
			viewHolder.cardView = (CardView) convertView.findViewById(getID("id", "cardView"));
			viewHolder.contact_extension = (TextView) convertView.findViewById(getID("id", "contact_extension"));

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The enabled look is reset first because a recycled row may still be greyed out from a
		// contact without a phone number.
		viewHolder.contact_name.setTextColor(Color.BLACK);
		viewHolder.contact_lastname.setTextColor(Color.BLACK);
		viewHolder.contact_checkbox.setEnabled(true);
		viewHolder.contact_checkbox.setActivated(true);

		// Only the first phone number (index 0) is used, both for the text under the name and for
		// the picture lookup.
		PhoneEntry mainPhone = getItem(position).getPhoneNumber(0);

		if (mainPhone != null)
		{
			viewHolder.contact_extension_text.setText(mainPhone.getPhoneNumber());

			try
			{
				// Try to find a picture based on the extension
				// Ideal for centrex contact
				TextView tv = viewHolder.contact_extension;
				CardView cardView = viewHolder.cardView;
				CircleImageView imageView = viewHolder.contact_photo;

				// The picture key is the company number, a comma, then the first phone number; for
				// example, company number 5000 and phone 201 give "5000,201".
				String extension = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + getItem(position).getPhoneNumber(0).getPhoneNumber();

				RBBUtils.applySmallUserPicture(getContext(), imageView, cardView, tv, extension, null);

			}
			catch (Exception e)
			{
				// Picture failures are printed and ignored, so the row still shows its text.
				e.printStackTrace();
			}

		}
		else
		{
			// Cleared so a recycled row does not keep the previous contact's number.
			viewHolder.contact_extension_text.setText("");

			try
			{
				// Try to find a picture based on the contact ID
				// Ideal for contact without phone
				TextView tv = viewHolder.contact_extension;
				CardView cardView = viewHolder.cardView;
				CircleImageView imageView = viewHolder.contact_photo;

				RBBUtils.applyUserPictureByID(context, imageView, cardView, tv, item.getId(), item.getDisplayName());

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (item.hasPhoneNumber())
		{
			// Only contacts with a phone number get a click handler; the others are left inert
			// below.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getContext() instanceof ChatGroupActivity)
					{
						ChatGroupActivity m_context = ((ChatGroupActivity) getContext());

						// The item is read again from the position when the click happens, not
						// taken from the bind.
						ContactEntry item = getItem(position);

						// Membership uses contains, and so ContactEntry.equals: tapping a selected
						// contact removes it, tapping any other adds it, both described by the
						// lowercased accent-free name, display name and id.
						if (mSelectedValues.contains(item))
						{
							m_context.removeDest(new AutoCompleteInfos(ChatGroupActivity.removeAccents(item.getDisplayName().toLowerCase()), item.getDisplayName(), item.getId(),
									""));
						}
						else
						{
							m_context.addNewDest(new AutoCompleteInfos(ChatGroupActivity.removeAccents(item.getDisplayName().toLowerCase()), item.getDisplayName(), item.getId(),
									""));
						}
					}
				}
			});
		}
		else
		{
			// Drops any listener left over from recycling and shows the row disabled and grey.
			convertView.setOnClickListener(null);
			viewHolder.contact_checkbox.setEnabled(false);
			viewHolder.contact_checkbox.setActivated(false);
			viewHolder.contact_name.setTextColor(Color.GRAY);
			viewHolder.contact_lastname.setTextColor(Color.GRAY);
		}

		// The checkbox only mirrors mSelectedValues; it changes after the activity updates the
		// selection and the rows are redrawn.
		if (mSelectedValues.contains(item))
		{
			viewHolder.contact_checkbox.setChecked(true);
		}
		else
		{
			viewHolder.contact_checkbox.setChecked(false);
		}

		// The first name is the text before the first space; "Anna Maria Lopez" shows "Anna".
		viewHolder.contact_name.setText(item.getDisplayName().split(" ")[0]);

		// Both typefaces are created from assets each time a row is bound.
		Typeface robotoMedium = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
		viewHolder.contact_name.setTypeface(robotoMedium);

		Typeface robotoRegular = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
		viewHolder.contact_lastname.setTypeface(robotoRegular);

		// The last name is everything from the first space on, space included: "Anna Maria Lopez"
		// gives " Maria Lopez", and a name with no space gives an empty string.
		viewHolder.contact_lastname.setText((item.getDisplayName().split(" ").length > 1 ? item.getDisplayName().substring(item.getDisplayName().indexOf(" ")) : ""));

		return convertView;
	}

	// ---------------------------------------------------------------------
	public String getString(String name)
	{
		// Looks the string up in the application context; a name with no matching string resource
		// yields "Not found" instead of an exception.
		int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());

		if (resId == 0)
		{
			return "Not found";
		}

		return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
	}

	// ---------------------------------------------------------------------
	public static int getID(String resType, String name)
	{
		// Returns 0 when the app package has no resource of that type and name.
		return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, resType, LifeCycleHelper.getInstance().getAppContext().getPackageName());
	}

	// ---------------------------------------------------------------------------
	@Override
	protected boolean keepObject(ContactEntry obj, String mask)
	{
		// Matching ignores accents and case: mask "jose" becomes "JOSE" and matches "José Martin",
		// and an empty mask matches every contact.
		String value1 = StringUtils.stripAccents(obj.getDisplayName()).toUpperCase();
		String value2 = StringUtils.stripAccents(mask).toUpperCase();

		return (value1.contains(value2));
	}
}
