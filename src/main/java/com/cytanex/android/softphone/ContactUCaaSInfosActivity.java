/*
 * Shows the details of one company (UCaaS) contact and lets the user call it, open a chat with it,
 * send it an email or toggle it as a favorite. onCreate resolves the contact from intent extras
 * and finishes at once unless it gets a UCaaSContactEntry. It then fills the views and wires the
 * click listeners. The text buttons and the star menu item send text commands through
 * ExecuteCommandsFragment under a result key. Replies come back through the CommandsCallback
 * method updateFromCommands, which branches on that key. Favorite replies resync the favorites and
 * invalidate the menu, so onPrepareOptionsMenu recomputes the star icon.
 */
package com.cytanex.android.softphone;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.CommandsCallback;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity that displays detailed information
 * about a contact.
 */
public class ContactUCaaSInfosActivity extends AppCompatActivity implements CommandsCallback<ArrayList<String>> {
    /**
     * Log tag; getString uses it when a named string resource cannot be found.
     */
    public static final String TAG = "ContactInfos";

    /**
     * Intent extra keys read in onCreate; a contact id is tried first, and the number is only a
     * fallback when the id gives no contact.
     */
    public static final String TAG_INTENT_CONTACTID = "contactid";
    public static final String TAG_INTENT_CONTACTNUMBER = "contactNumber";
    private String contactId = null;
    /**
     * Holds the raw extra; it is only used for the company lookup in onCreate.
     */
    private String contactNumber = null;
    protected Menu mMenu;
    /**
     * Set only when the resolved contact is a UCaaSContactEntry; otherwise onCreate finishes
     * before any listener or menu handler can read it.
     */
    private UCaaSContactEntry mUCaaSContactEntry;

    /**
     * Captured as the activity itself so the anonymous listeners can dial and start the email
     * chooser without qualifying this.
     */
    private Context context = this;

    // IHM Fields Block ----------------------
    protected ImageView mCallExtImageView, mCallMobileImageView;
    protected ImageView mTextExtImageView, mTextMobileImageView;
    protected ImageView mEmailImageView;
    protected TextView mCompanyNameTextView, mRoleTextView,mExtTextView, mMobileTextView,mEmailTextView;
    /**
     * Shown by startLoading when a text button sends its command and hidden by stopLoading only
     * when updateFromCommands receives a reply.
     */
    protected ProgressBar mLoadingProgressBar;
    // ---------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is found by name through getID, which yields 0 if no such resource exists.
        setContentView(this.getID("layout", "contact_ucaas_infos"));
        ContactEntry contact = null;
        // Toolbar setup is wrapped so that a missing toolbar or action bar only prints a stack
        // trace and the rest of the screen still loads.
        try {
            Toolbar myToolbar = findViewById(R.id.my_toolbar);
            myToolbar.setBackgroundColor(getResources().getColor(R.color.cytanex_main_darkblue, null));
            myToolbar.setElevation(0);
            myToolbar.setTitleTextColor(getResources().getColor(R.color.white));
            myToolbar.bringToFront();
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Intent intent = getIntent();
        this.contactId = intent.getStringExtra(TAG_INTENT_CONTACTID);
        this.contactNumber = intent.getStringExtra(TAG_INTENT_CONTACTNUMBER);
        if (this.contactId != null) {
            contact = PhoneHelper.getInstance().getContactEntryFromId(this.contactId);
        }
        // Fallback lookup only for numbers of 3 to 5 characters, looked up with an x prefix; for
        // example "1234" is fetched as "x1234", while a 10-digit number skips this step.
        if (contact == null && this.contactNumber!=null && this.contactNumber.length()>=3 && this.contactNumber.length()<=5) {
            contact = RESTFulHelper.getInstance().getCompanyContactByID("x" + this.contactNumber);
            // contactId is replaced by the id of the contact that was found, or cleared when the
            // lookup returns nothing.
            this.contactId = contact != null ? contact.getId() : null;
        }
        // With no contact there is nothing to show, so the activity closes before touching any
        // view.
        if (contact == null) {
            this.finish();
            return;
        }
        // Only UCaaS entries carry the company name, role and email read below, so any other
        // contact type also closes the screen.
        if(contact instanceof UCaaSContactEntry){
            mUCaaSContactEntry = (UCaaSContactEntry) contact;
        } else {
            this.finish();
            return;
        }

        TextView name = ((TextView) findViewById(this.getID("id", "contact_name")));
        name.setText(contact.getDisplayName());
        name.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        CircleImageView contactImage = findViewById(this.getID("id", "contactPhoto"));
        TextView contactExt = findViewById(this.getID("id", "contactExtension"));
        final CardView contact_cardView = findViewById(this.getID("id", "contact_cardView"));
        this.mLoadingProgressBar = (ProgressBar) findViewById(this.getID("id", "progressBar_loading"));

        // no quick contact action for iTT contacts or the x*98 extension
        if (!PushAppHelper.getInstance().isiTTContact(contact.getId()) && !contact.getId().equals("x*98")) {
            // Tapping the card opens the system quick-contact badge for the Contacts row whose id
            // is the contact id parsed as a long; a non-numeric id makes parseLong throw, and the
            // catch only prints it.
            contact_cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        ContactsContract.QuickContact.showQuickContact(ContactUCaaSInfosActivity.this,
                                contact_cardView.getRootView(),
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                        Long.parseLong(mUCaaSContactEntry.getId())),
                                null,
                                null);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }

        try {
            // Stays empty when the contact has no phone numbers, and is then passed as is to
            // applyUserPicture.
            String firstNumber="";
            if(contact.getPhoneNumbers().size()>0){
                firstNumber = contact.getPhoneNumbers().get(0).getPhoneNumber();
                // Short extension numbers are prefixed with the company number
                if(firstNumber.length()<6){
                    // An extension shorter than 6 characters becomes the company number, a comma
                    // and the extension, the same compound form the favorites code builds.
                    firstNumber=RESTFulHelper.getInstance().getCentrexCompanyNumber()+ ","+firstNumber;
                }
            }
            // Picture, card and extension label are filled from the first number; any failure here
            // is printed and the rest of the screen still loads.
            RBBUtils.applyUserPicture(this.context,
                    contactImage,
                    contact_cardView,
                    contactExt,
                    firstNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }


        mCompanyNameTextView = (TextView) findViewById(R.id.companyName_value);
        mRoleTextView = (TextView) findViewById(R.id.role_value);
        mExtTextView = (TextView) findViewById(R.id.ext_value);
        mCallExtImageView = (ImageView) findViewById(R.id.call_ext_icon);
        mTextExtImageView = (ImageView) findViewById(R.id.text_ext_icon);
        mMobileTextView = (TextView) findViewById(R.id.mobile_value);
        mCallMobileImageView = (ImageView) findViewById(R.id.call_mobile_icon);
        mTextMobileImageView = (ImageView) findViewById(R.id.text_mobile_icon);
        mEmailImageView = (ImageView) findViewById(R.id.email_icon) ;
        mEmailTextView = (TextView) findViewById(R.id.mail_value) ;

        mCompanyNameTextView.setText(mUCaaSContactEntry.getCompanyName());
        mRoleTextView.setText(mUCaaSContactEntry.getRole());


        // Each extension entry overwrites the extension field and every other entry overwrites the
        // mobile field, so the last entry of each kind is the one shown.
        for (PhoneEntry pe : mUCaaSContactEntry.getPhoneNumbers()) {
            if (pe.isCentrexExtension()) {
                mExtTextView.setText(pe.getPhoneNumber());
            } else {
                mMobileTextView.setText(pe.getPhoneNumber());
            }
        }

        mCallExtImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records the call origin before preCallIntent starts the call.
                SIPHelper.getInstance().setLastCallInitFrom("contactinfo");
                // Dials the number returned by getITTPhoneNumber, not the text shown in the
                // extension field.
                PhoneHelper.getInstance().preCallIntent(mUCaaSContactEntry.getITTPhoneNumber().getPhoneNumber(),
                        context);
            }
        });

        mCallMobileImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SIPHelper.getInstance().setLastCallInitFrom("contactinfo");
                // The mobile call dials the second phone entry of the contact; without one there is
                // nothing to dial.
                if (mUCaaSContactEntry.getPhoneNumbers().size() > 1)
                    PhoneHelper.getInstance().preCallIntent(mUCaaSContactEntry.getPhoneNumbers().get(1).getPhoneNumber(),
                        context);
            }
        });

        mTextExtImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The progress bar stays visible until updateFromCommands gets a reply for
                    // COMMAND_KEY_OPEN or an empty reply.
                    startLoading();
                    try {
                        // The two branches build the same command; they differ only in whether the
                        // last argument is the cleaned number or the displayed text. The cleaned
                        // form is used in the extension context or when it has fewer than 5
                        // characters.
                        if (UCaaSHelper.getInstance().isInExtContext() || PhoneHelper.getInstance().getCleanNumber(mExtTextView.getText().toString()).length() < 5) {

                            try {
                                List<String> listCommands = new ArrayList<String>();
                                // Command layout is "ucaascontext create", device id, vmid, local
                                // context number, target number, separated by spaces; a null vmid
                                // preference would be written as the text null by the
                                // concatenation.
                                listCommands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(mExtTextView.getText().toString()));
                                // The COMMAND_KEY_OPEN key routes the reply to the branch of
                                // updateFromCommands that opens the chat screen.
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", listCommands.toArray(new String[0]));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            List<String> listCommands = new ArrayList<String>();
                            listCommands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + mExtTextView.getText().toString());
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", listCommands.toArray(new String[0]));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mTextMobileImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startLoading();
                    try {
                        // Same rule as the extension button, applied to the text of the mobile
                        // field.
                        if (UCaaSHelper.getInstance().isInExtContext() || PhoneHelper.getInstance().getCleanNumber(mMobileTextView.getText().toString()).length() < 5) {
                            try {
                                List<String> listCommands = new ArrayList<String>();
                                listCommands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(mMobileTextView.getText().toString()));
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", listCommands.toArray(new String[0]));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            List<String> listCommands = new ArrayList<String>();
                            listCommands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + mMobileTextView.getText().toString());
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", listCommands.toArray(new String[0]));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        // Only the first email of the contact is shown, and the email button addresses that same
        // entry.
        mEmailTextView.setText(mUCaaSContactEntry.getEmail(0).getEmailAddr());
        mEmailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a mailto SENDTO intent with the address in EXTRA_EMAIL and shows it
                // through a chooser titled Send Email.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mUCaaSContactEntry.getEmail(0).getEmailAddr()});
                context.startActivity(Intent.createChooser(intent, "Send Email"));
            }
        });

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds one item whose id is the clicked view's id; its label comes from getString(String),
        // which returns "Not found" when the resource is missing.
        menu.add(0, v.getId(), 0, getString("clear_default"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The inflated menu's item 0 is the star that onPrepareOptionsMenu updates.
        inflater.inflate(R.menu.contact_infos_menu, menu);
        mMenu = menu;
        return true;
    }

    /**
     * Makes the loading indicator visible; it has no counter, so one stopLoading hides it whatever
     * number of starts came before.
     */
    public void startLoading(){
        mLoadingProgressBar.setVisibility(View.VISIBLE);
    }
    public void stopLoading(){
        mLoadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      // Rebuilds the favorites key from the first phone number and sets the star icon from it. The
      // icon starts as star_on and switches to star_off when that key is already a favorite.
      String favoriteNumber=null;
        menu.getItem(0).setIcon(R.drawable.chat_menu_star_on);
        try {
            String phoneNumber = this.mUCaaSContactEntry.getPhoneNumber(0).getPhoneNumber();
            favoriteNumber = PhoneHelper.getInstance().getCleanNumber(phoneNumber);

            // A leading plus is dropped; for example "+15551234567" becomes "15551234567", which
            // has 11 digits and is left unchanged by the next rule.
            if(favoriteNumber.startsWith("+")){
                favoriteNumber = favoriteNumber.substring(1);
            }
            // A 10-digit number without a leading 1 gets one, so "5551234567" becomes
            // "15551234567" and matches the form above.
            if(favoriteNumber.length()==10 && !favoriteNumber.startsWith("1")){
                favoriteNumber= "1" + favoriteNumber;
            }

            // If Centrex Application, insert Company Extension number together with contact extension number
            if (!favoriteNumber.equals("*99") && !favoriteNumber.equals("*98")) {
                if(RESTFulHelper.getInstance().isCentrexLogin() && favoriteNumber.length()<=5) {
                    favoriteNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + favoriteNumber;
                }
            }

            // Any exception in building the key is only printed, and the icon keeps its star_on
            // default.
            if (ConversationHelper.getInstance().getFavoriteEntryByNumber(favoriteNumber) != null){
                menu.getItem(0).setIcon(R.drawable.chat_menu_star_off);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button.
                onBackPressed();
                return true;

            // Toggles the favorite: the key is built as in onPrepareOptionsMenu, but the Centrex
            // prefix is added before the plus and leading-one rules rather than after.
            case R.id.action_chat_star:
                try {
                    String phoneNumber = this.mUCaaSContactEntry.getPhoneNumber(0).getPhoneNumber();
                    String favoriteNumber = PhoneHelper.getInstance().getCleanNumber(phoneNumber);

                    // If Centrex Application, insert Company Extension number together with contact extension number
                    if (!favoriteNumber.equals("*99") && !favoriteNumber.equals("*98")) {
                        if(RESTFulHelper.getInstance().isCentrexLogin() && favoriteNumber.length()<=5) {
                            favoriteNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + favoriteNumber;
                        }
                    }

                    if(favoriteNumber.startsWith("+")){
                        favoriteNumber = favoriteNumber.substring(1);
                    }
                    if(favoriteNumber.length()==10 && !favoriteNumber.startsWith("1")){
                        favoriteNumber= "1" + favoriteNumber;
                    }


                    // adding or removing favorite
                    if (favoriteNumber != null
                            && (ConversationHelper.getInstance().getFavoriteEntryByNumber(favoriteNumber) != null)) {
                        try {
                            List<String> listCommands = new ArrayList<String>();
                            // Removal command is "contacts removefavorite", device id, vmid and
                            // the favorites key.
                            listCommands.add("contacts removefavorite " + PhoneHelper.getInstance().getDeviceId() + " " +
                                    PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                    favoriteNumber);
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_REMOVE_FAVORITES", listCommands.toArray(new String[0]));
                            // Refreshes the icon now; it is refreshed again once
                            // updateFromCommands has run synchronizeFavorites on the reply.
                            invalidateOptionsMenu();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        //Send device stats after Unfavorite...
                        String deviceId = PhoneHelper.getInstance().getDeviceId();
                        String vmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
                        // Reports the unfavorite as a device stat with the flag false and the
                        // favorites key.
                        PushAppHelper.getInstance().sendDeviceStats(deviceId ,"favoritedconv " + vmId + " conversation " + "false" + "  " +  favoriteNumber);

                    } else {
                        try {
                            List<String> listCommand = new ArrayList<String>();
                            String commandFav;
                            // The add command ends with the key, the display name and 0, joined by
                            // vertical bars, for example "15551234567|Name|0".
                            commandFav = "contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " " +
                                PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " +
                                    favoriteNumber + "|" +
                                    mUCaaSContactEntry.getDisplayName() + "|" +
                                    "0";
                            listCommand.add(commandFav);
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_FAVORITES", listCommand.toArray(new String[0]));
                            invalidateOptionsMenu();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                } catch (Exception e ){
                    // Any failure while building the key reports the item as not handled.
                    return false;
                }
                return true;
            default:
                // Other items, such as those from the inflated menu besides the star, go to the
                // default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Gets the String value of a resource
     *
     * @param name Name of the resource value
     * @return The value of the requested resource
     */
    public String getString(String name) {
        // getIdentifier returns 0 for an unknown name, which is logged and answered with the
        // literal "Not found" instead of throwing.
        int id = this.getResources().getIdentifier(name, "string", this.getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        }
        return this.getResources().getString(id);
    }

    /**
     * Gets the identifier of a resource
     *
     * @param type Type of the resource
     * @param name Name of the resource
     * @return The identifier of the requested resource
     */
    public int getID(String type, String name) {
        // Looks a resource up by name and type in this app's package; 0 means it was not found,
        // and callers here use the result without checking.
        return this.getResources().getIdentifier(name, type, this.getPackageName());
    }


    @Override
    public void updateFromCommands(String command, ArrayList<String> datas) {
        // A null or empty reply toasts an error and hides the loading indicator, whatever the
        // command key was.
        if (datas == null || datas.size() == 0) {
            NotificationHelper.getInstance().toastNotify(this.getID("string", "cannotexecutechatcommand"));
            this.stopLoading();
        } else {
            // The three favorites keys are handled alike: the first reply line is handed to
            // synchronizeFavorites and the menu is invalidated so the star icon follows the new
            // list.
            if (command.equals("COMMAND_KEY_FAVORITES")) {
                String commandResult = datas.get(0);
                ConversationHelper.getInstance().synchronizeFavorites(commandResult);
                invalidateOptionsMenu();
                return;
            } else if (command.equals("COMMAND_KEY_ADD_FAVORITES")) {
                String commandResult = datas.get(0);
                ConversationHelper.getInstance().synchronizeFavorites(commandResult);
                invalidateOptionsMenu();
                return;
            } else if (command.equals("COMMAND_KEY_REMOVE_FAVORITES")) {
                String commandResult = datas.get(0);
                ConversationHelper.getInstance().synchronizeFavorites(commandResult);
                invalidateOptionsMenu();
                return;
            } else if (command.equals("COMMAND_KEY_OPEN_FORSTAR")) {
                // The trimmed first line is a conversation id unless it starts with "error", in
                // which case it goes to manageServerError.
                String commandResult = datas.get(0).trim();
                if (!commandResult.startsWith("error")) {
                    try {
                        List<String> listCommands = new ArrayList<String>();
                        // Stars the conversation with "conversation star", device id, vmid, the
                        // conversation id and true, under the COMMAND_KEY_STAR_CONV key.
                        listCommands.add("conversation star " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + commandResult + " true");
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_STAR_CONV", listCommands.toArray(new String[0]));
                        invalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //send device stats...
                    String deviceId = PhoneHelper.getInstance().getDeviceId();
                    String vmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
                    String isGroup = String.valueOf(false);
                    String conversationId = commandResult;
                    // Reports the starred conversation as a device stat with the group flag false.
                    PushAppHelper.getInstance().sendDeviceStats(deviceId,"favoritedconv " + vmId + " conversation " + isGroup + " " + " " + conversationId);
                } else {
                    RBBUtils.manageServerError(commandResult);
                }
                return;
            }else  if (command.equals("COMMAND_KEY_OPEN")) {
                // The trimmed first line is the id of the conversation created by a text button,
                // unless it starts with "error".
                String commandResult = datas.get(0).trim();
                if (!commandResult.startsWith("error")) {
                    // Built on the application context, so FLAG_ACTIVITY_NEW_TASK is added to
                    // start the chat from there.
                    Intent chatIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ChatDialogActivity.class);
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    chatIntent.putExtra("ConversationID", commandResult);
                    this.stopLoading();
                    try {
                        // A failure to open the conversation locally is only printed, and the chat
                        // screen is still started.
                        ConversationHelper.getInstance().openConversation(commandResult);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    startActivity(chatIntent);
                    // This screen closes once the chat is started, so back returns to whatever was
                    // below it.
                    this.finish();
                } else {
                    // On a server error the indicator is hidden and the error text is handed to
                    // manageServerError; the screen stays open.
                    this.stopLoading();
                    RBBUtils.manageServerError(commandResult);
                }
                return;
            }
        }

    }
    @Override
    public void finishCommands() {

    }


    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        // Returns the active network from ConnectivityManager, or null when there is no default
        // network, for the command machinery to check.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo;
    }
}
