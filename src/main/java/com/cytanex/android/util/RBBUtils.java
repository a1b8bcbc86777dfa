package com.cytanex.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.chat.model.UIChatContact;
import com.cytanex.android.softphone.contacts.PhoneEntry;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Shared helpers: contact pictures or initials, phone number display, server error messages,
 * opening a file in another app, the files of a chat message, and reading a saved object.
 */
public class RBBUtils {

    private static final String CONVERSATION_FOLDER = "conversation";

    private static int getID(String type, String name) {
        Context context = LifeCycleHelper.getInstance().getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * North American numbers: 10 digits give "(514) 555-1234", 11 digits starting with 1 give
     * "+1 (514) 555-1234"; an extension (fewer than 6 digits) is shown as it is, also the one of a
     * "company number,extension" of the user's company; any other number's pauses and digits
     * follow it as they are. Anything else (null, empty, other lengths) gives null.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        if (number.contains(",")) {
            String head = number.substring(0, number.indexOf(','));
            if (head.equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                return formatPhoneNumber(number.split(",", -1)[1]);
            }
            String formatted = formatPhoneNumber(head);
            return (formatted != null) ? formatted + number.substring(head.length()) : null;
        }
        String digits = number.replaceAll("[\\s()+\\-.]", "");
        if (!digits.matches("\\d+")) {
            return null;
        }
        if (digits.length() < 6) {
            return number;
        }
        if (digits.length() == 11 && digits.startsWith("1")) {
            return "+1 " + formatTenDigits(digits.substring(1));
        }
        if (digits.length() == 10) {
            return formatTenDigits(digits);
        }
        return null;
    }

    private static String formatTenDigits(String digits) {
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /**
     * Initials from the first two words of a name ("blue sky" gives "BS"), or "".
     */
    private static String computeInitials(String name) {
        if (name == null) {
            return "";
        }
        String[] names = name.trim().split("\\s+");
        String initials = "";
        for (int i = 0; i < names.length && i < 2; i++) {
            if (!names[i].isEmpty()) {
                initials += names[i].charAt(0);
            }
        }
        return initials.toUpperCase();
    }

    /**
     * Shows the picture, or else the text on the coloured card (initials or extension).
     */
    private static void showPictureOrText(Context context, CircleImageView photo, CardView card, TextView text,
                                          Drawable picture, String textIfNoPicture) {
        int colour = context.getColor(getID("color", "cytanex_main_light_blue"));
        photo.setBorderColor(colour);
        if (picture != null) {
            photo.setImageDrawable(picture);
            text.setVisibility(View.GONE);
        } else {
            photo.setImageDrawable(null);
            card.setCardBackgroundColor(colour);
            text.setText(textIfNoPicture);
            text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The initials of the contact's name, else the extension of a "company,ext" number or a short
     * extension number, else "".
     */
    private static String computeTextForNumber(String number) {
        if (number == null || number.isEmpty()) {
            return "";
        }
        String name = PhoneHelper.lookUpDisplayNameByNumber(number);
        if (name != null && !name.isEmpty()) {
            return computeInitials(name);
        }
        if (number.contains(",")) {
            return number.substring(number.indexOf(',') + 1);
        }
        return number.length() < 6 ? number : "";
    }

    public static void applyUserPicture(Context context, CircleImageView photo, CardView card, TextView initials,
                                        String number) {
        showPictureOrText(context, photo, card, initials,
                UserHelper.getInstance().getSmallPictureDrawable(number, context), computeTextForNumber(number));
    }

    /**
     * As applyUserPicture, for a list row; the press-state circle (may be null) starts hidden.
     */
    public static void applySmallUserPicture(Context context, CircleImageView photo, CardView card, TextView initials,
                                             String number, CardView expandStateCircle) {
        applyUserPicture(context, photo, card, initials, number);
        if (expandStateCircle != null) {
            expandStateCircle.setVisibility(View.GONE);
        }
    }

    /**
     * The picture of the contact with that id (its first number's picture), else the initials of
     * its name.
     */
    public static void applyUserPictureByID(Context context, CircleImageView photo, CardView card, TextView initials,
                                            String contactId, String displayName) {
        Drawable picture = null;
        List<PhoneEntry> numbers = contactId != null ? PhoneHelper.getInstance().getContactsNumbers(contactId) : null;
        if (numbers != null && !numbers.isEmpty()) {
            picture = UserHelper.getInstance().getSmallPictureDrawable(numbers.get(0).getPhoneNumber(), context);
        }
        showPictureOrText(context, photo, card, initials, picture, computeInitials(displayName));
    }

    /**
     * A group shows the initials of its first members (one letter each, at most three).
     */
    public static void applyGroupPicture(Context context, List<UIChatContact> members, CircleImageView photo,
                                         CardView card, TextView initials) {
        String text = "";
        for (UIChatContact member : members) {
            if (text.length() >= 3) {
                break;
            }
            String memberText = computeTextForNumber(member.getContactNumber());
            if (!memberText.isEmpty()) {
                text += memberText.charAt(0);
            }
        }
        showPictureOrText(context, photo, card, initials, null, text);
    }

    /**
     * The text of a server error reply: without its leading "error" word; the reply itself when
     * nothing else is left.
     */
    public static CharSequence computeErrorMessage(String error) {
        if (error == null) {
            return "";
        }
        String message = error.trim();
        if (message.toLowerCase().startsWith("error")) {
            message = message.substring("error".length()).replaceFirst("^[\\s:]+", "");
        }
        return message.isEmpty() ? error.trim() : message;
    }

    /**
     * Tells the user about an error reply from the server.
     */
    public static void manageServerError(String error) {
        NotificationHelper.getInstance().toastNotify(computeErrorMessage(error).toString());
    }

    /**
     * Opens the file in an app that can show its type (from the extension, with its dot).
     */
    public static void openFile(Context context, File file, String extension) throws Exception {
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", "").toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private static File getConversationFolder(String conversationID) {
        return new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(),
                CONVERSATION_FOLDER + File.separator + conversationID);
    }

    /**
     * The files of one message: <base>.vm, <base>.txt, <base>.file0, ... and the <base>_files
     * folder.
     */
    private static boolean isMessageFile(String fileName, String baseFileName) {
        return fileName.startsWith(baseFileName + ".") || fileName.startsWith(baseFileName + "_");
    }

    /**
     * Reads the one object saved in the file and closes the file. A missing file throws
     * FileNotFoundException.
     */
    public static Object readObject(File file) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream in = new ObjectInputStream(fis)) {
            return in.readObject();
        }
    }

    public static boolean fileExist(String conversationID, String baseFileName) {
        File[] files = getConversationFolder(conversationID).listFiles();
        if (files != null) {
            for (File file : files) {
                if (isMessageFile(file.getName(), baseFileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void deleteFiles(String conversationID, String baseFileName) {
        File[] files = getConversationFolder(conversationID).listFiles();
        if (files != null) {
            for (File file : files) {
                if (isMessageFile(file.getName(), baseFileName)) {
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    /**
     * Gives the files of a message a new base name, keeping what follows the base.
     */
    public static void renameFiles(String conversationID, String oldBaseFileName, String newBaseFileName) {
        File folder = getConversationFolder(conversationID);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isMessageFile(file.getName(), oldBaseFileName)) {
                    file.renameTo(new File(folder, newBaseFileName + file.getName().substring(oldBaseFileName.length())));
                }
            }
        }
    }
}
