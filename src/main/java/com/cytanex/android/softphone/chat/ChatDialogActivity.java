/*
 * Runs the options menu of a single chat conversation: it draws the favorite star and mute items,
 * and handles taps for contact info, mute, unmute, leave, call and favorite toggling. Every action
 * reads the conversation from ChatModelHelper using the inherited mConversationID. Server-side
 * changes are sent as one text command through ExecuteCommandsFragment, and most are followed by
 * invalidateOptionsMenu so that onPrepareOptionsMenu redraws the items. Every action except home
 * and info first checks connectivity and shows a toast when offline. The call action asks for
 * RECORD_AUDIO with request code 1, and onRequestPermissionsResult resumes the call once the
 * permission is granted.
 */
package com.cytanex.android.softphone.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatHelper;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.ContactInfosActivity;
import com.cytanex.android.softphone.ContactUCaaSInfosActivity;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;
import com.cytanex.android.softphone.opn.ChooseOPNCallDialog;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import java.util.ArrayList;
import java.util.List;

public class ChatDialogActivity extends AChatGroupDialogActivity implements IChatDialogActivity {

    private static final String TAG = "ChatActivity";

    /**
     * Holds the menu last passed to onCreateOptionsMenu.
     */
    protected Menu mMenu;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu pMenu) {
        // The parent's items are added first, so the chat_menu items are appended after them.
        super.onCreateOptionsMenu(pMenu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_menu, pMenu);
        mMenu = pMenu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu pMenu) {
        // Item 0 is reset to chat_menu_star_on on every prepare pass. It is switched to
        // chat_menu_star_off below only when the normalized number is found in the favorites, so
        // each invalidate reflects the current favorite state.
        pMenu.getItem(0).setIcon(R.drawable.chat_menu_star_on);

        // Without a loaded conversation, the mute items keep their inflated visibility and the
        // star keeps its reset icon.
        if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
            // When the conversation is muted, both the muted and unmute items are shown and mute
            // is hidden; when it is not muted, only mute is shown.
            pMenu.findItem(R.id.action_chat_muted).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            pMenu.findItem(R.id.action_chat_mute).setVisible(!ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            pMenu.findItem(R.id.action_chat_unmute).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());

            // The chat number is normalized into the favorites key. A Centrex short number gets
            // the company number and a comma prepended, a leading plus is dropped, and 10 digits
            // not starting with 1 get a leading 1. For example, after cleaning, "+15551234567"
            // becomes "15551234567" and "5551234567" becomes "15551234567". Under Centrex login,
            // "1234" becomes the company number followed by ",1234". The action_chat_star case
            // repeats the same steps so that both use the same key.
            String phoneNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
            phoneNumber = PhoneHelper.getInstance().getCleanNumber(phoneNumber);
            // Only numbers of five characters or fewer are prefixed, and "*99" and "*98" are
            // excluded from the prefix.
            if (!phoneNumber.equals("*99") && !phoneNumber.equals("*98") && RESTFulHelper.getInstance().isCentrexLogin() && phoneNumber.length() <= 5) {
                phoneNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumber;
            }

            if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }

            if (phoneNumber.length() == 10 && !phoneNumber.startsWith("1")) {
                phoneNumber = "1" + phoneNumber;
            }

            if (phoneNumber != null && ConversationHelper.getInstance().getFavoriteEntryByNumber(phoneNumber) != null) {
                pMenu.getItem(0).setIcon(R.drawable.chat_menu_star_off);
            }

        }
        return super.onPrepareOptionsMenu(pMenu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        // Home/Up navigates back; the chat actions are handled below.
        switch (pItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_chat_infos:

                // Stays null when the conversation is not in the model. In that case no branch
                // below opens a screen.
                String phoneNumber = null;

                if (ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
                    phoneNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                }

                String contactID = null;
                // Contact lookup tries three keys in order: the raw number, then "1" plus the
                // number if it has 10 digits, then the company number, a comma and the number if
                // it has five digits or fewer under Centrex login. For example, "5551234567" is
                // retried as "15551234567".
                contactID = PhoneHelper.getInstance().searchIdByNumber(phoneNumber);
                if (contactID == null && phoneNumber != null && phoneNumber.length() == 10) {
                    contactID = PhoneHelper.getInstance().searchIdByNumber("1" + phoneNumber);
                }
                if (contactID == null && RESTFulHelper.getInstance().isCentrexLogin() && phoneNumber != null && phoneNumber.length() <= 5) {
                    contactID = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumber);
                }
                ContactEntry pContact = null;
                if (contactID != null) {
                    pContact = PhoneHelper.getInstance().getContactEntryFromId(contactID);
                }

                // A comma means the number is in company,extension form, such as "C,1234". The
                // part after the first comma is treated as the extension. Because split uses a
                // limit of -1, "C," yields an empty extension instead of throwing.
                if (pContact == null && phoneNumber != null && phoneNumber.contains(",")) {
                    String extension = phoneNumber.split(",", -1)[1];
                    // The company directory is keyed as "x" plus the extension, and it is searched
                    // only for extensions of 3 to 5 characters, for example "x1234".
                    if (extension.length() >= 3 && extension.length() <= 5) {
                        pContact = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
                    }
                    // If the company directory has no match, the extension alone is run through
                    // the same three-step lookup used for the full number.
                    if (pContact == null) {

                        contactID = PhoneHelper.getInstance().searchIdByNumber(extension);
                        if (contactID == null && extension.length() == 10) {
                            contactID = PhoneHelper.getInstance().searchIdByNumber("1" + extension);
                        }
                        if (contactID == null && RESTFulHelper.getInstance().isCentrexLogin() && extension.length() <= 5) {
                            contactID = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + extension);
                        }

                        if (contactID != null) {
                            pContact = PhoneHelper.getInstance().getContactEntryFromId(contactID);
                        }
                    }
                }

                // A UCaaS entry opens ContactUCaaSInfosActivity and any other entry opens
                // ContactInfosActivity; both receive the entry's first phone number. Because these
                // are started from the application context, FLAG_ACTIVITY_NEW_TASK is required.
                if (pContact != null) {
                    if (pContact instanceof UCaaSContactEntry) {
                        if (pContact.getPhoneNumbers().get(0) != null) {
                            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ContactUCaaSInfosActivity.class);
                            intent.putExtra("contactNumber", pContact.getPhoneNumber(0).getPhoneNumber());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                        }
                    } else {
                        if (pContact.getPhoneNumbers().get(0) != null) {
                            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ContactInfosActivity.class);
                            intent.putExtra("contactNumber", pContact.getPhoneNumber(0).getPhoneNumber());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                        }

                    }
                } else if (phoneNumber != null) {

                    // When no contact matched, the info screen is opened from this activity with
                    // the raw chat number, so it needs no new-task flag.
                    Intent intent = new Intent(this, ContactInfosActivity.class);
                    intent.putExtra("contactNumber", phoneNumber);
                    startActivity(intent);
                }

                return true;
            // The unmute, muted and mute items all send "conversation mute <deviceId> <vmid>
            // <conversationId> <flag>". Unmute sends false.
            case R.id.action_chat_unmute:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    try {
                        List<String> cmdList = new ArrayList<String>();
                        // The vmid preference defaults to null, in which case the command contains
                        // the text "null" at that position.
                        String cmd = "conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " false";
                        cmdList.add(cmd);

                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", cmdList.toArray(new String[0]));

                        // Re-runs onPrepareOptionsMenu, which reads the mute items' visibility
                        // from the model's isMuted flag.
                        invalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            // The muted item is visible only while the conversation is muted, so tapping it also
            // sends false and unmutes, exactly like the unmute item.
            case R.id.action_chat_muted:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    try {
                        List<String> cmdList = new ArrayList<String>();
                        String cmd = "conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " false";
                        cmdList.add(cmd);

                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", cmdList.toArray(new String[0]));

                        invalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            // The only mute-menu path that sends true.
            case R.id.action_chat_mute:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    try {
                        List<String> cmdList = new ArrayList<String>();
                        String cmd = "conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " true";
                        cmdList.add(cmd);

                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", cmdList.toArray(new String[0]));

                        invalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.action_chat_leave:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    try {
                        // A UCaaS login hides the conversation under the local phone number
                        // context with "ucaascontext hide". Otherwise the plain "conversation
                        // hide" command is used. Both share the COMMAND_KEY_LEAVE key.
                        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                            List<String> cmdList = new ArrayList<String>();
                            // getLocalPhoneNumberContext() is dereferenced directly. An exception
                            // there is caught below, before the command is queued or the activity
                            // is finished.
                            String cmd = "ucaascontext hide " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + mConversationID + " true";
                            cmdList.add(cmd);
                            // The command is only queued when finish() runs; the activity does not
                            // wait for its result.
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_LEAVE", cmdList.toArray(new String[0]));
                            // Remove current activity from the backstack.
                            finish();
                        } else {
                            List<String> cmdList = new ArrayList<String>();
                            String cmd = "conversation hide " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " true";
                            cmdList.add(cmd);
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_LEAVE", cmdList.toArray(new String[0]));
                            // Remove current activity from the backstack.
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.action_chat_call:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    // Request code 1 must match the check in onRequestPermissionsResult, which
                    // restarts the call after the user grants microphone access.
                    if ((checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1);
                    } else {
                        if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {

                            String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                            String cleanChatNumber = ChatHelper.getInstance().getCleanNumber(chatNumber);

                            // The company check uses the cleaned number, but the non-company and
                            // fallback calls dial the original chatNumber.
                            boolean isCompanyID = PushAppHelper.getInstance().isCompanyID(cleanChatNumber);
                            SIPHelper.getInstance().setLastCallInitFrom("conversation");
                            if (isCompanyID) {
                                String extension = null;
                                // A cleaned number under six characters is taken as an extension
                                // as it stands. A comma form counts only when its prefix equals
                                // this login's Centrex company number. In every other case the
                                // extension stays unset.
                                if (cleanChatNumber.length() < 6) {
                                    extension = chatNumber;
                                } else if (cleanChatNumber.contains(",")) {
                                    String centrexCompanyNumber = cleanChatNumber.split(",")[0];
                                    if (centrexCompanyNumber.equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                                        extension = cleanChatNumber.split(",", -1)[1];
                                    }
                                }
                                // call to a local company contact with short number
                                ContactEntry extensionContact = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
                                if (extensionContact != null) {
                                    // Note: preCallIntent is called with the cached OPN if available
                                    String lastNumberCalled = PreferenceHelper.getInstance().getStringPreference(extensionContact.getId(), "");

                                    // Call order: the cached number if one exists, otherwise a
                                    // chooser dialog when the contact has more than one number,
                                    // otherwise the chat number itself.
                                    if (!lastNumberCalled.isEmpty()) {
                                        PhoneHelper.getInstance().preCallIntent(lastNumberCalled, this);
                                    } else if (extensionContact.getPhoneNumbers() != null && extensionContact.getPhoneNumbers().size() > 1) {
                                        // The dialog receives this activity and the contact so it
                                        // can place the call with the chosen number.
                                        ChooseOPNCallDialog chooseOPNCallDialog = new ChooseOPNCallDialog();
                                        chooseOPNCallDialog.setParentActivity(this, extensionContact);
                                        chooseOPNCallDialog.show(getSupportFragmentManager(), "CALLOPN");
                                    } else {
                                        PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                                    }
                                } else {
                                    // call to company contact with full company code
                                    PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                                }

                            } else {
                                PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                            }
                            // Runs after whichever call branch was taken, including the one that
                            // only shows the chooser dialog.
                            ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
                        }
                    }
                }
                return true;
            case R.id.action_chat_star:
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {

                    // Uses the same normalization as onPrepareOptionsMenu, so the favorite lookup
                    // here hits exactly the entry that decided the star icon.
                    AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(mConversationID);
                    if (conv != null) {
                        String favoriteNumber = conv.getChatNumber();

                        favoriteNumber = PhoneHelper.getInstance().getCleanNumber(favoriteNumber);
                        if (!favoriteNumber.equals("*99") && !favoriteNumber.equals("*98") && RESTFulHelper.getInstance().isCentrexLogin() && favoriteNumber.length() <= 5) {
                            favoriteNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + favoriteNumber;
                        }

                        if (favoriteNumber.startsWith("+")) {
                            favoriteNumber = favoriteNumber.substring(1);
                        }

                        if (favoriteNumber.length() == 10 && !favoriteNumber.startsWith("1")) {
                            favoriteNumber = "1" + favoriteNumber;
                        }

                        // The display name is looked up with the normalized number. A null result
                        // makes the favorite record use the number as its name.
                        String displayName = PhoneHelper.lookUpDisplayNameByNumber(favoriteNumber);

                        // An existing favorite is removed and any other number is added, so
                        // repeated taps toggle the state.
                        if (favoriteNumber != null && ConversationHelper.getInstance().getFavoriteEntryByNumber(favoriteNumber) != null) {
                            // remove from favorites
                            try {
                                List<String> cmdList = new ArrayList<String>();
                                String cmd = "contacts removefavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + favoriteNumber;
                                cmdList.add(cmd);

                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_REMOVE_FAVORITES", cmdList.toArray(new String[0]));
                                invalidateOptionsMenu();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // log to middleware
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "favoritedconv " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " conversation false  " + favoriteNumber);
                        } else {
                            // add to favorites
                            try {
                                List<String> cmdList = new ArrayList<String>();
                                // The favorite record is "number|name|0". For example, with no
                                // display name it is "15551234567|15551234567|0".
                                String cmd = "contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + favoriteNumber + "|" + ((displayName != null) ? displayName : favoriteNumber) + "|" + 0;
                                cmdList.add(cmd);
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_FAVORITES", cmdList.toArray(new String[0]));
                                // Redraws the star through onPrepareOptionsMenu, which reads the
                                // favorites from ConversationHelper.
                                invalidateOptionsMenu();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(pItem);
        }

    }

    /**
     * Only delegates to the parent, which sets up the chat view.
     */
    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the RECORD_AUDIO request from the call action. The grant is rechecked through
        // the application context rather than read from grantResults.
        if (requestCode == 1) {
            if ((LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO)) == PackageManager.PERMISSION_GRANTED) {
                if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {

                    // The conversation model is checked for null, as in the menu path.
                    String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                    // This path does not use the company contact directory or the cached number
                    // and dialog logic of the menu path. It dials the chat number, or part of it,
                    // directly.
                    SIPHelper.getInstance().setLastCallInitFrom("conversation");

                    // check if company contact
                    if (RESTFulHelper.getInstance().isCentrexLogin()) {
                        // Under Centrex login, a number that starts with the company number and
                        // contains a comma is split on commas. For example, "C,1234" dials "1234".
                        if (chatNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && chatNumber.contains(",")) {
                            // split without a limit drops trailing empty parts, so "C," yields one
                            // element and the else branch dials the company number alone.
                            String[] subNumbers = chatNumber.split(",");
                            if (subNumbers.length > 1) {
                                // call ext
                                PhoneHelper.getInstance().preCallIntent(subNumbers[1], this);
                            } else {
                                // call full
                                PhoneHelper.getInstance().preCallIntent(subNumbers[0], this);
                            }
                        } else {

                            PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                        }
                    } else {
                        PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                    }
                    // Set after dialing, matching the menu call path.
                    ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
                }
            }
        }
    }

}
