/*
 * Keeps an in-memory copy of the device's contacts (provider ID, display name, photo URI) and
 * builds the launcher's dynamic shortcuts for company directory contacts. getPersonnalContacts
 * fills the list and the ID map only on its first call, while resetCache always rebuilds them;
 * getPersonnalContactByID reads the map and returns null until one of the two has run.
 * publishCentrexShortcut gathers company numbers from favorites and then the timeline, matches
 * them against the company directory, tops up from the directory to three, and hands each chosen
 * contact to buildShortcut.
 */
package com.cytanex.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.cytanex.R;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.TimeLineEntity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.FavoriteEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ContactsHelper {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ContactsHelper mInstance = null;
	/**
	 * Entries in the provider's localized display-name order; null until getPersonnalContacts or
	 * resetCache runs, and each of them installs a new list rather than clearing the old one.
	 */
	private List<ContactEntry> mCachedContacts = null;
	/**
	 * Holds the same entries as mCachedContacts, keyed by the provider _ID, and is filled in step
	 * with it.
	 */
	private Map<String, ContactEntry> mMapContactsEntry = null;
	
	/**
	 * Returns null both before the cache is loaded and when the ID is not among the cached
	 * contacts.
	 */
	public ContactEntry getPersonnalContactByID ( String p_id ) {
		if ( mMapContactsEntry != null ) {
			return mMapContactsEntry.get ( p_id );
		}
		return null;
	}
	
	/**
	 * The synchronized modifier keeps two threads from each creating an instance on the first
	 * call.
	 */
	static public final synchronized ContactsHelper getInstance () {
		if ( mInstance == null ) {
			mInstance = new ContactsHelper();
		}
		return mInstance;
	}
	
	private ContactsHelper () {}

	private static Bitmap drawableToBitmap ( Drawable p_drawable, Context p_context ) {
		final float density;
		final int iconSize, adaptiveIconSize;

		density = p_context.getResources().getDisplayMetrics().density;
		iconSize = Math.round(48 * 1.5f * density);
		adaptiveIconSize = Math.round(108 * density);

		Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		p_drawable.setBounds(adaptiveIconSize, adaptiveIconSize, iconSize - adaptiveIconSize, iconSize - adaptiveIconSize);
		p_drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Replaces every dynamic shortcut of the app, so the shortcuts published last time are gone
	 * even if no contact is found now; in that case an empty list is added.
	 */
	public void publishCentrexShortcut () {
		// only the first 3 company contacts are published as shortcuts,
		// taken from the favorites, then the timeline, then the company directory
		ArrayList<String> favoriteNumbers = new ArrayList<>();

		// Favorites are kept in their own order, and non-company numbers are dropped.
		for (FavoriteEntry favorite : ConversationHelper.getInstance().getFavoriteContacts()) {
			String number = favorite.mPhoneNumber;

			// keep only company favorites
			if (PushAppHelper.getInstance().isCompanyID(number)) {
				favoriteNumbers.add(number);
			}
		}

		// we want at least 3 favorite Numbers
		if (favoriteNumbers.size() < 3) {
			// Every company timeline number not already collected is appended, not just enough to
			// reach three; the count is capped later, when shortcuts are built.
			for (TimeLineEntity timeLineEntity : ConversationHelper.getInstance().getTimeLineEntities()) {
				if (PushAppHelper.getInstance().isCompanyID(timeLineEntity.getConversationNumber())) {
					if (!favoriteNumbers.contains(timeLineEntity.getConversationNumber())) {
						favoriteNumbers.add(timeLineEntity.getConversationNumber());
					}
				}
			}
		}

		ShortcutManagerCompat.removeAllDynamicShortcuts(LifeCycleHelper.getInstance().getAppContext());

		final ArrayList<ShortcutInfoCompat> shortcuts = new ArrayList<>();
		ArrayList<ContactEntry> finalTargetedContacts = new ArrayList<>();
		Map<String, ContactEntry> mapWithCentrexNumber = new HashMap<>();

		for (ContactEntry contact : RESTFulHelper.getInstance().getCompanyDirectory()) {
			// Keys take the form "<company number>,<ITT number>", so company "100" and extension
			// "204" give "100,204"; favorite and timeline numbers match only if they use this same
			// comma form. A later directory entry with the same key replaces an earlier one.
			String centrexNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + contact.getITTPhoneNumber().getPhoneNumber();
			mapWithCentrexNumber.put(centrexNumber, contact);
		}

		for (String favoritNumber : favoriteNumbers) {
			// Numbers with no directory entry are skipped, and the favorites-then-timeline order
			// is kept.
			if (mapWithCentrexNumber.containsKey(favoritNumber)) {
				finalTargetedContacts.add(mapWithCentrexNumber.get(favoritNumber));
			}
		}

		// Tops up with directory entries in directory order, starting from the first and skipping
		// those already taken.
		if (finalTargetedContacts.size() < 3) {
			// The index persists across passes of the outer loop, so each pass resumes where the
			// last one stopped. Example: chosen [B] and directory [A, B, C] give A on pass one and
			// C on pass two, since B is skipped; a directory that runs out leaves fewer than
			// three.
			int indexOfDirectory = 0;
			for (int i = finalTargetedContacts.size(); i < 3; i++) {
				while (indexOfDirectory < RESTFulHelper.getInstance().getCompanyDirectory().size() && finalTargetedContacts.contains(RESTFulHelper.getInstance().getCompanyDirectory().get(indexOfDirectory))) {
					indexOfDirectory++;
				}
				if ((indexOfDirectory < RESTFulHelper.getInstance().getCompanyDirectory().size())) {
					finalTargetedContacts.add(RESTFulHelper.getInstance().getCompanyDirectory().get(indexOfDirectory));
					indexOfDirectory++;
				}
			}
		}

		// The list can hold more than three when many favorites or timeline numbers matched; only
		// the first three become shortcuts.
		for (int i = 0; (i < finalTargetedContacts.size()) && (i < 3); i++) {
			shortcuts.add(buildShortcut(finalTargetedContacts.get(i)));
		}
		ShortcutManagerCompat.addDynamicShortcuts(LifeCycleHelper.getInstance().getAppContext(), shortcuts);
	}

	/**
	 * Uses the ITT number, or the first phone number when the ITT number is null, as the shortcut
	 * ID. The ID is fixed before any company prefix is added, so it stays the same when the same
	 * contact is published again.
	 */
	public ShortcutInfoCompat buildShortcut(ContactEntry p_contactEntry) {
		String number = p_contactEntry.getITTPhoneNumber().getPhoneNumber();
		if (number == null) {
			number = p_contactEntry.getPhoneNumber(0).getPhoneNumber();
		}
		final String shortcutId = number;
		boolean shouldAddCentrexCompanyNumber = false;

		// A lookup ID that starts with "x", or that PushAppHelper reports as a company ID, makes
		// the number dialable through the company number; the prefix is added only if the number
		// does not already begin with it.
		String lookupId = PhoneHelper.getInstance().lookUpIDByNumber(number);

		if (lookupId.startsWith("x") || PushAppHelper.getInstance().isCompanyID(lookupId)) {
			shouldAddCentrexCompanyNumber = true;
		}

		if (shouldAddCentrexCompanyNumber && !number.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()))
			number = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + number;

		// The Person URI carries the number after any prefix was added, for example "tel:100,204".
		Person person = new Person.Builder()
				.setName(p_contactEntry.getDisplayName())
				.setKey(p_contactEntry.getId())
				.setUri("tel:" + number)
				.build();

		IconCompat icon;
		// The picture is looked up by the number after any prefix was added; a missing picture, or
		// one that loadRoundAvatar cannot decode, falls back to the app icon resource.
		Uri contactPicture = UserHelper.getInstance().getContactPicture(number);
		if (contactPicture != null) {
			Bitmap bmp = loadRoundAvatar(new File(contactPicture.getPath()));
			icon = bmp != null ? IconCompat.createWithAdaptiveBitmap(bmp)
					: IconCompat.createWithResource(LifeCycleHelper.getInstance().getAppContext(), R.drawable.ic_cytanex_hub_app_icon);
		} else {
			icon = IconCompat.createWithResource(LifeCycleHelper.getInstance().getAppContext(), R.drawable.ic_cytanex_hub_app_icon);
		}

		// The intent opens SplashActivity with action OPEN_CHAT. NEW_TASK is set because the
		// launcher starts the intent from outside any task of this app.
		Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
		// The chat target is the unprefixed number, not the prefixed number used for the Person URI.
		intent.setData(Uri.fromParts ( "bbtel", "gotoChatNumber" + shortcutId, null ) );
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("OPEN_CHAT");

		// The single category marks the shortcut as a text share target.
		HashSet<String> categories = new HashSet<>(1);
		categories.add("net.babytel.android.softphone.TEXT_SHARE_TARGET");
		// The shortcut ID is the unprefixed number (the ITT number when present), so republishing
		// the same contact reuses the same ID.
		ShortcutInfoCompat shortcut =
				new ShortcutInfoCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), shortcutId)
						.setShortLabel(p_contactEntry.getDisplayName())
						.setLongLabel(p_contactEntry.getDisplayName())
						.setIcon(icon)
						.setPerson(person)
						.setIntent(intent)
						.setCategories(categories)
						.setLongLived(true)
						.setRank(Integer.MAX_VALUE)
						.build();
		// Writes to standard output, not to the Android log.
		System.out.println("Shortcut created for " + p_contactEntry.getDisplayName());
		return shortcut;
	}

	/**
	 * Unlike getPersonnalContacts, this always rebuilds both caches, keeps only contacts that have
	 * a phone number, and leaves each entry's has-phone-number flag unset. Without READ_CONTACTS
	 * both caches end up empty rather than null, so a later getPersonnalContacts call will not
	 * query again.
	 */
	public void resetCache ( Activity p_activity ) {
		mCachedContacts = new ArrayList<ContactEntry>();
		mMapContactsEntry = new HashMap<String, ContactEntry> ();
		if  (LifeCycleHelper.getInstance().getAppContext ().checkCallingOrSelfPermission ( Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED ) {
			Uri contactsLookupUri = ContactsContract.Contacts.CONTENT_URI;
			String PROJECTION[] = { ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.DISPLAY_NAME };
			// Rejects null or empty display names and contacts whose HAS_PHONE_NUMBER is not 1.
			String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
				 + ContactsContract.Contacts.DISPLAY_NAME  + " != '' ) AND ("
				 + ContactsContract.Contacts.HAS_PHONE_NUMBER  + " == 1))";
			String order = "display_name COLLATE LOCALIZED ASC";
			CursorLoader cursorLoader = new CursorLoader ( p_activity, contactsLookupUri, PROJECTION, selection, null, order );
			// loadInBackground runs the query on the calling thread, so the caller blocks until
			// the cursor is returned.
			Cursor cur = cursorLoader.loadInBackground ();
			if ( cur != null && cur.moveToFirst () ) {
				do {
					// The column indexes follow the PROJECTION order: ID, photo URI, name.
					String id = cur.getString ( 0 );
					String photoUri = cur.getString ( 1 );
					String name = cur.getString ( 2 );
					
					ContactEntry newEntry = new ContactEntry ( id, name );
					newEntry.setPhotoURI( photoUri );
					mCachedContacts.add( newEntry );
					// If an ID repeats, the map keeps the last entry while the list keeps both.
					mMapContactsEntry.put( id, newEntry );
				} while ( cur.moveToNext () );
			}
			if ( cur != null ) cur.close ();
		}
	}

	private Bitmap getBitmapInitial(String initial) {
		try {
			return ImageDecoder.decodeBitmap(
					ImageDecoder.createSource(LifeCycleHelper.getInstance().getAppContext().getResources(), R.drawable.shortcut_bg),
					(decoder, info, source) -> decoder.setPostProcessor(
							canvas -> {
								Path path = new Path();
								path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
								int width = canvas.getWidth();
								int height = canvas.getHeight();
								path.addRoundRect(0, 0, width, height, width / 2, width / 2, Path.Direction.CW);
								Paint paint = new Paint();
								paint.setAntiAlias(true);
								paint.setColor(Color.TRANSPARENT);
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
								canvas.drawPath(path, paint);

								Paint textPaint = new Paint();
								textPaint.setTypeface(Typeface.DEFAULT_BOLD);
								textPaint.setTextSize(35);
								textPaint.setColor(LifeCycleHelper.getInstance().getAppContext().getResources().getColor(R.color.white));
								int textWidth = (int) textPaint.measureText(initial);
								int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2) - 10);
								canvas.drawText(initial, (canvas.getWidth() - textWidth) / 2, yPos, textPaint);
								return PixelFormat.TRANSLUCENT;
							})
			);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes the image file and makes every pixel outside a rounded rectangle transparent, giving
	 * a circular avatar for square pictures. Returns null for a null file or for any failure while
	 * decoding.
	 */
	private Bitmap loadRoundAvatar(File picture) {
		if (picture != null) {
			try {
				return ImageDecoder.decodeBitmap(
						ImageDecoder.createSource(picture),
						(decoder, info, source) -> decoder.setPostProcessor(
								canvas -> {
									Path path = new Path();
									// INVERSE_EVEN_ODD fills the area outside the rounded
									// rectangle, and SRC mode with a transparent colour replaces
									// those pixels with transparency instead of blending over
									// them.
									path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
									int width = canvas.getWidth();
									int height = canvas.getHeight();
									// Both corner radii are half the width, so a 96x96 picture
									// gets radius 48 and becomes a circle; a taller picture keeps
									// straight sides between the rounded ends.
									path.addRoundRect(0, 0, width, height, width / 2, width / 2, Path.Direction.CW);
									Paint paint = new Paint();
									paint.setAntiAlias(true);
									paint.setColor(Color.TRANSPARENT);
									paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
									canvas.drawPath(path, paint);
									// TRANSLUCENT tells the decoder that the bitmap now has
									// transparent pixels, so the cleared corners stay transparent.
									return PixelFormat.TRANSLUCENT;
								}));
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Loads the contacts once and then returns the same list on every call until resetCache
	 * installs a new one; lists obtained earlier keep the old contents. Contacts without a phone
	 * number are included here, and each entry records whether it has one.
	 */
	public List<ContactEntry> getPersonnalContacts ( AppCompatActivity p_activity ) {
		if ( mCachedContacts == null ) { 
			mCachedContacts = new ArrayList<ContactEntry>();
			mMapContactsEntry = new HashMap<String, ContactEntry> ();
			if  (LifeCycleHelper.getInstance().getAppContext ().checkCallingOrSelfPermission ( Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED ) {
				Uri contactsLookupUri = ContactsContract.Contacts.CONTENT_URI;
				String PROJECTION[] = { ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI,
										ContactsContract.Contacts.DISPLAY_NAME,
										ContactsContract.Contacts.HAS_PHONE_NUMBER };
				String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME +" NOTNULL) AND ("
									+  ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
				String order = "display_name COLLATE LOCALIZED ASC";
				CursorLoader cursorLoader = new CursorLoader ( p_activity, contactsLookupUri, PROJECTION, selection, null, order );
				Cursor cur = cursorLoader.loadInBackground ();
				if ( cur != null && cur.moveToFirst () ) {
					do {
						String id = cur.getString ( 0 );
						String photoUri = cur.getString ( 1 );
						String name = cur.getString ( 2 );
						// HAS_PHONE_NUMBER comes back as an integer, and only 1 counts as true.
						boolean hasPhoneNumber = ( cur.getInt(3) == 1 ?  true : false );
						ContactEntry newEntry = new ContactEntry ( id, name );
						newEntry.setPhotoURI( photoUri );
						newEntry.setHasPhoneNumber(hasPhoneNumber);
						mCachedContacts.add( newEntry );
						mMapContactsEntry.put( id, newEntry );
					} while ( cur.moveToNext () );
				}
				if ( cur != null ) cur.close ();
			}
		}
		return mCachedContacts;
	}
}
