/*
 * Handles the options menu of one chat conversation, identified by mConversationID.
 * onPrepareOptionsMenu reads the conversation's mute flag and favorite status from the helper
 * singletons to set item visibility and the star icon. onOptionsItemSelected either starts a call,
 * opens contact details, or hands a text command to ExecuteCommandsFragment to leave, mute,
 * unmute, favorite or unfavorite the conversation, then calls invalidateOptionsMenu so the menu is
 * rebuilt from the model. A call first needs RECORD_AUDIO; if the permission is missing, it is
 * requested and the call is made in onRequestPermissionsResult, which uses a simpler centrex
 * dialing rule.
 */
package com.cytanex.android.softphone.chat;

import android.Manifest;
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
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.opn.ChooseOPNCallDialog;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import java.util.ArrayList;
import java.util.List;

public class ChatUCaaSDialogActivity extends AChatGroupDialogActivity implements IChatDialogActivity {

    private static final String TAG = "ChatActivity";

    protected Menu mMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
        super.onCreateOptionsMenu(inMenu);
        // onPrepareOptionsMenu treats menu item 0 as the star, so after this inflation that
        // position must hold the star item.
        this.getMenuInflater().inflate(R.menu.chat_menu, inMenu);

        mMenu = inMenu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // default "star" icon, switched below if the number is a favorite
        MenuItem mnuItemStar = null;

        // The icon is reset to the default on every prepare, so a favorite removed since the last
        // refresh stops showing the favorite icon.
        mnuItemStar = menu.getItem(0);
        mnuItemStar.setIcon(R.drawable.chat_menu_star_on);

        // If no conversation is loaded, the mute items keep their visibility from the menu XML and
        // the star keeps the default icon.
        if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
            // When muted, the muted and unmute items are visible and mute is hidden; when not
            // muted, only mute is visible of the three.
            menu.findItem(R.id.action_chat_muted).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            menu.findItem(R.id.action_chat_mute).setVisible(!ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
            menu.findItem(R.id.action_chat_unmute).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());

            String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
            String contactNumber = PhoneHelper.getInstance().getCleanNumber(chatNumber);

            // The *99 and *98 codes never get a company prefix. Example with a centrex login: the
            // clean number 1234 (4 digits) becomes companyNumber + ",1234", while a 7-digit number
            // is left unchanged.
            if (!contactNumber.equals("*99") && !contactNumber.equals("*98") && RESTFulHelper.getInstance().isCentrexLogin()){

                //add the local company number for centrex numbers of at most 5 digits
                if (contactNumber.length() <= 5){
                    contactNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + contactNumber;
                }
            }

            // convert clean phone number to request format
            if (contactNumber.startsWith("+")) {
                contactNumber = contactNumber.substring(1);
            }
            // Example: +15551234567 loses the plus and stays 15551234567 (11 digits), and
            // 5551234567 (10 digits, no leading 1) becomes 15551234567. The star action uses the
            // same steps, so the favorite lookup key matches in both places.
            if (contactNumber.length() == 10 && contactNumber.startsWith("1") == false) {
                contactNumber = "1" + contactNumber;
            }
            // check if favorite, set icon accordingly
            if (contactNumber != null && ConversationHelper.getInstance().getFavoriteEntryByNumber(contactNumber) != null) {
                mnuItemStar.setIcon(R.drawable.chat_menu_star_off);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        String[] commands;
        String contactNumber;

        switch (inItem.getItemId()) {
            case android.R.id.home: {
                // The home button behaves exactly like the back button.
                onBackPressed();
                return true;
            }

            case R.id.action_chat_call: {
                // Each network action checks connectivity first; when offline it only shows a
                // toast, and the item is still reported as handled.
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    // check if app has permission to record audio
                    if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // This branch does nothing when the conversation is not in the model, and
                        // the item is still reported as handled.
                        if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
                            String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();

                            // The cleaned number decides the company handling, but the fallback
                            // paths below dial chatNumber as received.
                            contactNumber = ChatHelper.getInstance().getCleanNumber(chatNumber);
                            boolean isCompanyNumber = PushAppHelper.getInstance().isCompanyID(contactNumber);

                            SIPHelper.getInstance().setLastCallInitFrom("conversation");

                            if (isCompanyNumber == true) {
                                String extension = null;
                                // A number under 6 characters is taken as the extension itself,
                                // using the raw chatNumber. A longer one yields an extension only
                                // in the form company,extension with the user's own centrex
                                // company: C,1234 gives 1234 when C is that company. Otherwise
                                // extension stays null.
                                if (contactNumber.length() < 6) {
                                    extension = chatNumber;
                                } else {
                                    if (contactNumber.contains(",")) {
                                        // strip the company if it is the centrex user's own company
                                        String company = contactNumber.split(",")[0];
                                        if (company.equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                                            // The -1 limit keeps trailing empty fields, so "C,"
                                            // gives an empty extension instead of throwing an
                                            // index error.
                                            extension = contactNumber.split(",", -1)[1];
                                        }
                                    }
                                }
                                // Company contacts are looked up by "x" plus the extension, for
                                // example x1234.
                                ContactEntry centrexContact = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
                                if (centrexContact != null) {
                                    // A preference keyed by the contact id holds a previously
                                    // chosen destination; if it is non-empty, that number is
                                    // dialed without asking.
                                    String theDestinationNumber = PreferenceHelper.getInstance().getStringPreference(centrexContact.getId(), "");
                                    if (!theDestinationNumber.isEmpty()) {
                                        PhoneHelper.getInstance().preCallIntent(theDestinationNumber, this);
                                    } else {
                                        // With more than one number and no saved choice,
                                        // ChooseOPNCallDialog is shown and the call is left to
                                        // that dialog.
                                        if (centrexContact.getPhoneNumbers() != null && centrexContact.getPhoneNumbers().size() > 1) {
                                            ChooseOPNCallDialog chooseOPNdialog = new ChooseOPNCallDialog();
                                            chooseOPNdialog.setParentActivity(this, centrexContact);
                                            chooseOPNdialog.show(getSupportFragmentManager(), "CALLOPN");
                                        } else {
                                            PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                                        }
                                    }
                                } else {
                                    PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                                }
                            } else {
                                PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                            }
                            // This runs on every dial path above, including the one where only the
                            // chooser dialog was shown.
                            ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
                        }
                    } else {
                        // request permissions if not granted
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    }
                }
                return true;
            }

            case R.id.action_chat_infos: {
                String chatNumber = null;

                // chatNumber stays null when the conversation is not in the model, and then no
                // screen opens.
                if (ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
                    chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                }
                if (chatNumber != null) {
                    Intent contactInfosIntent = new Intent(this, ContactInfosActivity.class);
                    contactInfosIntent.putExtra("contactNumber", chatNumber);
                    this.startActivity(contactInfosIntent);
                }
                return true;
            }

            // leave conversation

            case R.id.action_chat_leave: {
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    // An exception while building or handing off the command, for example from the
                    // UCaaS context lookup, skips finish(), so the screen stays open.
                    try {
                        // With a UCaaS login the hide command also carries the local phone number
                        // context; otherwise the plain conversation hide command is sent. Both end
                        // with true.
                        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                            List<String> leaveConversationUCaaS = new ArrayList<>();
                            // Format: ucaascontext hide <deviceId> <vmid> <localNumber>
                            // <conversationId> true.
                            leaveConversationUCaaS.add("ucaascontext hide " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + mConversationID + " " + "true");

                            commands = new String[leaveConversationUCaaS.size()];
                            commands = leaveConversationUCaaS.toArray(commands);
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_LEAVE", commands);

                            // finish() runs as soon as getInstance returns; this method never
                            // checks the command's result.
                            finish();
                        } else {
                            List<String> leaveConversation = new ArrayList<>();
                            leaveConversation.add("conversation hide " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " " + "true");

                            commands = new String[leaveConversation.size()];
                            commands = leaveConversation.toArray(commands);
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_LEAVE", commands);

                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            // mute conversation

            case R.id.action_chat_mute: {
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    try {
                        List<String> muteConversation = new ArrayList<>();
                        // Mute always uses the ucaascontext command with the local phone number,
                        // while leave checks the UCaaS login first. Format: ucaascontext mute
                        // <deviceId> <vmid> <localNumber> <conversationId> true.
                        muteConversation.add("ucaascontext mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + mConversationID + " " + "true");

                        commands = new String[muteConversation.size()];
                        commands = muteConversation.toArray(commands);
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", commands);

                        // This triggers onPrepareOptionsMenu, whose mute items follow the model's
                        // isMuted flag, not the command just sent.
                        invalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            // unmute conversation

            case R.id.action_chat_muted:
            // The muted indicator and the unmute item both send the same mute command with false.
            case R.id.action_chat_unmute: {
                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    try {
                        List<String> muteConversation = new ArrayList<>();
                        muteConversation.add("ucaascontext mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + mConversationID + " " + "false");

                        commands = new String[muteConversation.size()];
                        commands = muteConversation.toArray(commands);
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", commands);

                        invalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            // favorite conversation

            case R.id.action_chat_star: {
                AUIConversation theConv = null;
                String contactName;
                String favoriteNumber;

                if (!ConnectionHelper.getInstance().isConnected()) {
                    NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                } else {
                    theConv = ChatModelHelper.getInstance().getAUIConversation(mConversationID);
                    if (theConv != null) {
                        favoriteNumber = theConv.getChatNumber();
                        // convert open party (chat number) to clean number
                        favoriteNumber = PhoneHelper.getInstance().getCleanNumber(favoriteNumber);

                        // This must stay identical to the normalization in onPrepareOptionsMenu;
                        // if the two differ, the star icon and this toggle disagree about whether
                        // a favorite exists.
                        if (!favoriteNumber.equals("*99") && !favoriteNumber.equals("*98") && RESTFulHelper.getInstance().isCentrexLogin()){
                            //add the local company number for centrex
                            if (favoriteNumber.length() <= 5){
                                favoriteNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + favoriteNumber;
                            }
                        }

                        // convert clean phone number to request format
                        if (favoriteNumber.startsWith("+")) {
                            favoriteNumber = favoriteNumber.substring(1);
                        }
                        if (favoriteNumber.length() == 10 && favoriteNumber.startsWith("1") == false) {
                            favoriteNumber = "1" + favoriteNumber;
                        }
                        // check if conversation's openparty is a contact
                        contactName = PhoneHelper.lookUpDisplayNameByNumber(favoriteNumber);
                        // check if favorite, take action accordingly
                        if (favoriteNumber != null && ConversationHelper.getInstance().getFavoriteEntryByNumber(favoriteNumber) != null) {
                            try {
                                List<String> removeFavoriteList = new ArrayList<>();
                                removeFavoriteList.add("contacts removefavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + favoriteNumber);
                                commands = new String[removeFavoriteList.size()];
                                commands = removeFavoriteList.toArray(commands);
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_REMOVE_FAVORITES", commands);
                                invalidateOptionsMenu();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // log action to db (remove favorite)
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "favoritedconv " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " conversation false " + " " + favoriteNumber);
                        } else {
                            // try to save new favorite
                            try {
                                List<String> addFavoriteList = new ArrayList<>();
                                // The payload is number|name|0, for example
                                // 15551234567|15551234567|0 when no contact name was found.
                                addFavoriteList.add("contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + favoriteNumber + "|" + (contactName != null ? contactName : favoriteNumber) + "|0");
                                commands = new String[addFavoriteList.size()];
                                commands = addFavoriteList.toArray(commands);
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_FAVORITES", commands);
                                invalidateOptionsMenu();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return true;
            }
        }

        // Item ids not handled above go to the superclass.
        return super.onOptionsItemSelected(inItem);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // if requesting RECORD_AUDIO permission, catch this here
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1 is the request code the call action uses for RECORD_AUDIO, so both places must use the
        // same value.
        if (requestCode==1) {
            // The permission is checked again through the application context instead of reading
            // grantResults.
            if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
                    String chatNumber = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
                    SIPHelper.getInstance().setLastCallInitFrom("conversation");

                    if (RESTFulHelper.getInstance().isCentrexLogin()) {

                        // Example with company C: "C,1234" splits into [C, 1234] and 1234 is
                        // dialed. "C," splits into just [C] because split drops trailing empty
                        // strings, so C is dialed.
                        if (chatNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && chatNumber.contains(",")) {
                            String[] components = chatNumber.split(",");
                            if (components.length > 1) {
                                // if is a centrex call, and has a component corresponding to local company, then strip it before dialing
                                PhoneHelper.getInstance().preCallIntent(components[1], this);
                            } else {
                                PhoneHelper.getInstance().preCallIntent(components[0], this);
                            }
                        } else {
                            PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                        }
                    } else {
                        PhoneHelper.getInstance().preCallIntent(chatNumber, this);
                    }
                    // As in the menu call path, this runs after any dial.
                    ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
                }
            }
        }
    }
}
