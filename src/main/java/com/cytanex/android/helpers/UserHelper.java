package com.cytanex.android.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pictures of the user and of contacts. The user's own picture is <filesDir>/user.<ext> (set from
 * the profile) or the copy fetched from the UCaaS server, <filesDir>/users/<UCaaS id>.jpg, where
 * company contacts' pictures are fetched too. Phone-book contacts use their phone-book photo.
 * Loaded pictures are cached as drawables until the user properties are reloaded.
 */
public class UserHelper {

    private static final String USERS_FOLDER = "users";

    private static UserHelper instance = null;

    private static Drawable sMyPicture = null;
    private static final Map<String, Drawable> sSmallPictures = new ConcurrentHashMap<String, Drawable>();

    public static synchronized UserHelper getInstance() {
        if (instance == null) {
            instance = new UserHelper();
        }
        return instance;
    }

    /**
     * The next getInstance() starts afresh (after a change of user).
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Drops every cached picture, the user's own included.
     */
    public static void clearCachedPicture() {
        sMyPicture = null;
        sSmallPictures.clear();
    }

    /**
     * Drops the cached own picture, so the next getMyPictureDrawable reads the file again.
     */
    public static void clearMyCachedPicture() {
        sMyPicture = null;
    }

    private static File getUsersFolder(Context context) {
        return new File(context.getFilesDir(), USERS_FOLDER);
    }

    /**
     * The user's own picture file, or null when there is none.
     */
    public File getMyLocalPic(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith("user.")) {
                    return file;
                }
            }
        }
        String myID = getMyUCaaSID();
        if (myID != null) {
            File fetched = new File(getUsersFolder(context), myID + ".jpg");
            if (fetched.exists()) {
                return fetched;
            }
        }
        return null;
    }

    /**
     * The user's UCaaS id, or null when not logged in to UCaaS or the user's context is not loaded.
     */
    private static String getMyUCaaSID() {
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && UCaaSHelper.getInstance().getUcaaSContext() != null
                && UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext() != null) {
            return UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getUserID();
        }
        return null;
    }

    /**
     * The user's own picture, or null when there is none.
     */
    public Drawable getMyPictureDrawable(Context context) {
        if (sMyPicture == null) {
            File file = getMyLocalPic(context);
            if (file != null) {
                sMyPicture = Drawable.createFromPath(file.getPath());
            }
        }
        return sMyPicture;
    }

    /**
     * The fetched picture file of a company contact, or null.
     */
    private File getCompanyPictureFile(String number) {
        String id = PhoneHelper.lookUpIDByNumber(number);
        if (id == null) {
            return null;
        }
        ContactEntry entry = RESTFulHelper.getInstance().getCompanyContactByID(id);
        if (entry instanceof UCaaSContactEntry && ((UCaaSContactEntry) entry).getUCaaSID() != null) {
            File file = new File(getUsersFolder(LifeCycleHelper.getInstance().getAppContext()),
                    ((UCaaSContactEntry) entry).getUCaaSID() + ".jpg");
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The picture file of a company contact as a file Uri, or null.
     */
    public Uri getContactPicture(String number) {
        File file = getCompanyPictureFile(number);
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * The picture of the contact with that number: the company contact's fetched picture, else the
     * phone-book photo; null when there is none.
     */
    public Uri getPictureUri(String number, Context context) {
        File file = getCompanyPictureFile(number);
        if (file != null) {
            return Uri.fromFile(file);
        }
        String id = PhoneHelper.getInstance().searchIdByNumber(number);
        if (id == null || id.startsWith("x")) {
            return null;
        }
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.PHOTO_URI}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.parse(cursor.getString(0));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The picture of the contact with that number (or name), loaded once and then cached; null when
     * there is none.
     */
    public Drawable getSmallPictureDrawable(String number, Context context) {
        if (number == null) {
            return null;
        }
        Drawable drawable = sSmallPictures.get(number);
        if (drawable == null) {
            try {
                Uri uri = getPictureUri(number, context);
                if (uri != null) {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    try {
                        drawable = Drawable.createFromStream(in, number);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (drawable != null) {
                sSmallPictures.put(number, drawable);
            }
        }
        return drawable;
    }

    /**
     * Fetches the user's own picture and those of the company directory from the UCaaS server,
     * then drops the cached ones. Returns true when done.
     */
    public Boolean manageUCaaSUserProperties() {
        Context context = LifeCycleHelper.getInstance().getAppContext();
        File folder = getUsersFolder(context);
        if (getMyUCaaSID() != null) {
            UCaaSContactEntry me = new UCaaSContactEntry(null, null, null);
            me.setUCaaSID(getMyUCaaSID());
            UCaaSHelper.getInstance().getUserPicture(me, folder);
        }
        if (RESTFulHelper.getInstance().getCompanyDirectory() != null) {
            for (ContactEntry entry : RESTFulHelper.getInstance().getCompanyDirectory()) {
                if (entry instanceof UCaaSContactEntry && ((UCaaSContactEntry) entry).getUCaaSID() != null) {
                    UCaaSHelper.getInstance().getUserPicture((UCaaSContactEntry) entry, folder);
                }
            }
        }
        clearCachedPicture();
        return true;
    }

    /**
     * The properties of the user with that number changed: their picture is read again when next
     * shown.
     */
    public void manageUsersProperties(String phoneNumber) {
        sSmallPictures.remove(phoneNumber);
    }

    /**
     * Every picture is read again when next shown. Returns true when done.
     */
    public Boolean manageUsersProperties() {
        clearCachedPicture();
        return true;
    }
}
