/*
 * Runs the screen for starting a new chat: a search field, a grid of recent and favourite
 * contacts, and an entry point for creating a group. The shared mContacts list backs both search
 * adapters. It is filled from the company directory by loadContacts. Device contacts are added in
 * onCreate when SMS is enabled and READ_CONTACTS is granted, and again when the contacts cursor
 * loader finishes; each fill re-sorts the list. Typing is debounced by a 600 ms timer, which then
 * switches between the search results and the default layout and runs the matching adapter filter.
 * Command results arrive through updateFromCommands, and a group-creation child returning
 * RESULT_OK closes this screen.
 */
package com.cytanex.android.softphone.chat;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.ContactsHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.FavNewChatContactsAdapter;
import com.cytanex.android.softphone.SearchContactNewConvAdapter;
import com.cytanex.android.softphone.SearchContactNewConvEmptyStateAdapter;
import com.cytanex.android.softphone.TimeLineEntity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.FavoriteEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.CommandsCallback;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class StartNewChatActivity extends AppCompatActivity implements CommandsCallback<ArrayList<String>>, LoaderManager.LoaderCallbacks<Cursor> {


    enum EFilterType {
        NONE, CENTREX, PERSO
    }

    /**
     * Tag used by the by-name getString lookup when it logs a missing string resource.
     */
    private static final String TAG = "ChatActivity";
    protected FavNewChatContactsAdapter mNewConvFavorites;
    protected SearchContactNewConvAdapter mSearchContactNewConvAdapter;
    protected SearchContactNewConvEmptyStateAdapter mSearchContactNewConvEmptyStateAdapter;
    protected RecyclerView mListViewFavs, mListViewSearchContact, mListViewContactsEmptyState;
    protected LinearLayout mLayoutStartGroup;
    protected TextView mTextViewGroup, mTextViewFavorites, mTextViewContacts;
    protected ImageView mImageViewKeyboad;
    private boolean mChannel = false;
    protected String pplToAdd;
    public String destNumber = "";
    public ProgressBar mLoadingProgressBar;
    protected List<AutoCompleteInfos> mListAutoCompleteInfos = new ArrayList<>();
    private ArrayList<String> mListContactName = new ArrayList<>();
    protected ExecuteCommandsFragment mExecuteCommandsFragment;

    // Member Variables

    protected List<ContactEntry> mContacts = new ArrayList<>();
    /**
     * Backing list handed to the favourites grid adapter; filled and sorted by loadFavorites.
     */
    protected List<ContactEntry> mStarredConversations = new ArrayList<>();
    private TextWatcher mTextWatcher;
    /**
     * Holds the most recent debounce timer: replaced on every afterTextChanged, cancelled by
     * onTextChanged and by onDestroy.
     */
    private Timer mTimer;
    private EditText mAutoCompleteSearch;
    protected NestedScrollView mNestedScrollView;

    /**
     * Maps each accented Latin letter to its plain base letter, one char to one char, so
     * removeAccents never changes a string's length.
     */
    private static Map<Character, Character> MAP_NORM;

    static {
        MAP_NORM = new HashMap<Character, Character>();
        MAP_NORM.put('é', 'e');
        MAP_NORM.put('è', 'e');
        MAP_NORM.put('ë', 'e');
        MAP_NORM.put('ê', 'e');
        MAP_NORM.put('É', 'E');
        MAP_NORM.put('È', 'E');
        MAP_NORM.put('Ê', 'E');
        MAP_NORM.put('Ë', 'E');
        MAP_NORM.put('à', 'a');
        MAP_NORM.put('á', 'a');
        MAP_NORM.put('â', 'a');
        MAP_NORM.put('ä', 'a');
        MAP_NORM.put('À', 'A');
        MAP_NORM.put('Á', 'A');
        MAP_NORM.put('Â', 'A');
        MAP_NORM.put('Ä', 'A');
        MAP_NORM.put('ù', 'u');
        MAP_NORM.put('ú', 'u');
        MAP_NORM.put('û', 'u');
        MAP_NORM.put('ü', 'u');
        MAP_NORM.put('Ù', 'U');
        MAP_NORM.put('Ú', 'U');
        MAP_NORM.put('Û', 'U');
        MAP_NORM.put('Ü', 'U');
        MAP_NORM.put('î', 'i');
        MAP_NORM.put('ï', 'i');
        MAP_NORM.put('Î', 'I');
        MAP_NORM.put('Ï', 'I');
        MAP_NORM.put('ç', 'c');
        MAP_NORM.put('Ç', 'C');
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the device contacts table; the projection order below is relied on by index in
        // onLoadFinished.
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String[] projection;
        String selection;
        String sortOrder = "";

        // Keeps only contacts whose primary display name is neither null nor empty and whose
        // HAS_PHONE_NUMBER flag is 1, sorted with the device's localized collation.
        selection = "((" + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " NOTNULL) AND ("
                + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " != '' )) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + " == 1)";
        sortOrder = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";
        String PHOTO_URI = ContactsContract.Contacts.PHOTO_URI;
        // Column order matters: onLoadFinished reads index 0 as the id, 1 as the photo URI and 2
        // as the display name.
        projection = new String[]{ContactsContract.Contacts._ID, PHOTO_URI, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.HAS_PHONE_NUMBER};

        return new CursorLoader(this, CONTENT_URI, projection, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<ContactEntry> contacts = new ArrayList<>();

        // An empty or null cursor adds no device entries, but the directory load, ITT flagging and
        // sort below still run.
        if (data != null && data.moveToFirst()) {
            // build the list of contacts from the cursor
            do {
                String id = data.getString(0);
                String photoUri = data.getString(1);
                String displayName = data.getString(2);

                ContactEntry contactEntry = new ContactEntry(id, displayName);
                contactEntry.setPhotoURI(photoUri);
                // Set unconditionally because the loader's selection already limits rows to
                // contacts with HAS_PHONE_NUMBER = 1.
                contactEntry.setHasPhoneNumber(true);
                contacts.add(contactEntry);

            } while (data.moveToNext());
        }
        //loadContacts initial
        loadContacts();
        // Device entries are appended after the directory entries added by loadContacts, and the
        // sort below reorders the combined list.
        mContacts.addAll(contacts);

        //keep star consistency
        ArrayList<ContactEntry> iTTContacts = PushAppHelper.getInstance().getiTTContacts();
        if (iTTContacts != null) {
            for (ContactEntry iTTEntry :iTTContacts) {
                // Matching uses ContactEntry equality, and indexOf returns the first equal entry,
                // so only that first occurrence gets the ITT flag.
                if (mContacts.contains(iTTEntry)) {
                    mContacts.get(mContacts.indexOf(iTTEntry)).setITT(true);
                }
            }
        }

        // Orders ITT contacts first, then contacts with a phone number, then by String.compareTo
        // on the display name. An ITT contact with no number still precedes a non-ITT contact with
        // one. compareTo is case-sensitive, so "Zoe" sorts before "adam".
        Collections.sort(mContacts, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry o1, ContactEntry o2) {
                // compare ITT first
                if ((o1.isITT()) && (!o2.isITT())) {
                    return -1;
                }
                if (!(o1.isITT()) && (o2.isITT())) {
                    return 1;
                }

                boolean o1HasNumber = o1.hasPhoneNumber();
                boolean o2HasNumber = o2.hasPhoneNumber();


                if (o1HasNumber && !o2HasNumber) {
                    return -1;
                }
                if (!o1HasNumber && o2HasNumber) {
                    return 1;

                }
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

       // Tells the empty-state adapter to refresh now that the shared list is complete and sorted.
       mSearchContactNewConvEmptyStateAdapter.updateContactsList();
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    // region CommandFragment
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        // Part of the CommandsCallback contract; returns whatever the system reports as the active
        // network, which is null when no network is active.
        ConnectivityManager connmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connmgr.getActiveNetworkInfo();
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
        //nothing
    }

    @Override
    public void finishCommands() {
    }
    // endregion CommandFragment

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here; returning true still lets the action bar show its
        // home button.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button; every item is reported as handled
        // because the method returns true.
        if (item.getItemId() == android.R.id.home) {  // back button
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is resolved by name at runtime through getID, which yields 0 if the name does
        // not exist.
        setContentView(getID("layout", "chat_newconversation"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Toolbar setup is wrapped so any failure, such as a missing toolbar view, is only logged
        // and the screen still opens.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            toolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
            toolbar.setTitle(getString(R.string.new_conversation));

            // setTitleMarginStart takes pixels, so this margin is 80 px whatever the screen
            // density.
            toolbar.setTitleMarginStart(80);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept in its own try so a failure loading the back-arrow drawable cannot undo the toolbar
        // setup above.
        try {
            Drawable backArrowIcon = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNestedScrollView = findViewById(getID("id", "nestedView"));

        mAutoCompleteSearch = findViewById(getID("id", "contact_autocomplete"));

        // Debounce: each edit first calls onTextChanged, which cancels the pending timer, then
        // afterTextChanged, which schedules a new one. If "abc" is typed within 600 ms, only the
        // timer scheduled after "c" fires.
        mTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // cancel the pending search, a new one is scheduled after the change
                if (mTimer != null) {
                    mTimer.cancel();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Captured at change time and used for filtering; the UI block below re-reads the
                // field's current text for the visibility decision.
                final String typedText = s.toString();
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so view visibility changes are
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String searchString = mAutoCompleteSearch.getText().toString();
                                // Non-empty text shows only the search result list. Empty text
                                // hides it and restores the scroll view, the favourites and their
                                // headers, and the group entry.
                                if (!searchString.isEmpty()) {
                                    mListViewSearchContact.setVisibility(View.VISIBLE);

                                    mNestedScrollView.setVisibility(View.GONE);
                                    mListViewFavs.setVisibility(View.GONE);
                                    mTextViewFavorites.setVisibility(View.GONE);
                                    mTextViewContacts.setVisibility(View.GONE);
                                    mLayoutStartGroup.setVisibility(View.GONE);
                                }
                                else {
                                    mListViewSearchContact.setVisibility(View.GONE);

                                    mNestedScrollView.setVisibility(View.VISIBLE);
                                    mListViewFavs.setVisibility(View.VISIBLE);
                                    mTextViewFavorites.setVisibility(View.VISIBLE);
                                    mTextViewContacts.setVisibility(View.VISIBLE);
                                    mLayoutStartGroup.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // Non-empty text filters the search adapter; empty text resets the
                        // empty-state adapter with an empty filter.
                        if (typedText.isEmpty() == false) {
                            mSearchContactNewConvAdapter.getFilter().filter(typedText, new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {
                                    //nothing
                                }
                            });
                        } else
                        {
                            mSearchContactNewConvEmptyStateAdapter.getFilter().filter("", new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {
                                    //nothing
                                }
                            });
                        }
                    }
                }, 600); // 1000 = 1second
            }
        };

        // setHint receives the string resource id looked up by name.
        mAutoCompleteSearch.setHint(getID("string", "search_contacts"));

        mAutoCompleteSearch.setVisibility(View.VISIBLE);
        mAutoCompleteSearch.requestFocus();
        mAutoCompleteSearch.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);


        mLoadingProgressBar = (ProgressBar) findViewById(getID("id", "progressBar_loading"));

        // Device contacts are added only when SMS is enabled and READ_CONTACTS is granted, checked
        // against the application context.
        if (SIPHelper.getInstance().isSMSEnabled()) {
            if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                mContacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(StartNewChatActivity.this));
            }
        }

        //create all list
        loadContacts();

        // region SwitchKeyboard

        mImageViewKeyboad = (ImageView) findViewById(getID("id", "switchkeyboard"));
        // Toggles the field between phone and text input and swaps the icon to show the other
        // mode. The watcher is detached during the switch, so changing the input type schedules no
        // search. The cursor position is read before the change and restored after it.
        mImageViewKeyboad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoCompleteSearch.removeTextChangedListener(mTextWatcher);
                int cursorPosition = mAutoCompleteSearch.getSelectionStart();
                if (mAutoCompleteSearch.getInputType() == InputType.TYPE_CLASS_PHONE) {
                    mAutoCompleteSearch.setInputType(InputType.TYPE_CLASS_TEXT);
                    mImageViewKeyboad.setImageDrawable(getDrawable(R.drawable.dialpad_mini));

                } else {
                    mAutoCompleteSearch.setInputType(InputType.TYPE_CLASS_PHONE);
                    mImageViewKeyboad.setImageDrawable(getDrawable(R.drawable.keyboard_mini));
                }

                mAutoCompleteSearch.setSelection(cursorPosition);
                mAutoCompleteSearch.addTextChangedListener(mTextWatcher);

            }
        });

        // endregion

        // region SearchList Contact
        mListViewContactsEmptyState = (RecyclerView) findViewById(getID("id", "searchListNewConvEmptyState"));
        // Nested scrolling is disabled so this list scrolls with the enclosing NestedScrollView
        // instead of on its own.
        mListViewContactsEmptyState.setHasFixedSize(true);
        mListViewContactsEmptyState.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mListViewContactsEmptyState.setLayoutManager(linearLayoutManager);
        // mContacts is declared as a List but created as an ArrayList, so the cast holds as long
        // as the field is never reassigned to another List type; both search adapters are given
        // this same list.
        mSearchContactNewConvEmptyStateAdapter = new SearchContactNewConvEmptyStateAdapter(this, (ArrayList<ContactEntry>) mContacts);

        mListViewContactsEmptyState.setAdapter(mSearchContactNewConvEmptyStateAdapter);



        mListViewSearchContact = (RecyclerView) findViewById(getID("id", "searchListNewConv"));
        mListViewSearchContact.setHasFixedSize(true);
        mListViewSearchContact.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mListViewSearchContact.setLayoutManager(linearLayoutManager2);
        mSearchContactNewConvAdapter = new SearchContactNewConvAdapter(this, (ArrayList<ContactEntry>) mContacts);

        mListViewSearchContact.setAdapter(mSearchContactNewConvAdapter);

        // endregion

        // region FAV
        mListViewFavs = (RecyclerView) findViewById(getID("id", "favListNewConv"));

        // Four columns; extractContactsFromFav yields at most eight contacts, so the grid shows at
        // most two rows.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(this, 4);

        mListViewFavs.setLayoutManager(mLayoutManager);
        mListViewFavs.setNestedScrollingEnabled(false);

        mNewConvFavorites = new FavNewChatContactsAdapter(this, (ArrayList<ContactEntry>) mStarredConversations);

        mListViewFavs.setAdapter(mNewConvFavorites);
        // Called after the adapter is attached, since loadFavorites notifies that adapter.
        loadFavorites();


        mLayoutStartGroup = (LinearLayout) findViewById(getID("id", "layoutStartGroup"));
        mTextViewGroup = (TextView) findViewById(getID("id", "textViewGroup"));
        mTextViewFavorites = (TextView) findViewById(getID("id", "textFavorites"));
        mTextViewContacts = (TextView) findViewById(getID("id", "textContacts"));

        mTextViewGroup.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
        mTextViewFavorites.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
        mTextViewContacts.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

        mLayoutStartGroup.setVisibility(View.VISIBLE);
        // Opens group creation with "currMembers" set to "CREATE" and request code 1;
        // onActivityResult closes this screen when that child returns RESULT_OK.
        mLayoutStartGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartNewChatActivity.this, NewChatGroupActivity.class);
                intent.putExtra("currMembers", "CREATE");
                startActivityForResult(intent, 1);
            }
        });

        // Attached last because the timer callback uses views such as mListViewSearchContact and
        // mLayoutStartGroup, which are only assigned above.
        mAutoCompleteSearch.addTextChangedListener(mTextWatcher);

    }

    /**
     * Shows the progress bar and disables the lists, the group entry and the search field.
     * isLoading derives the state from the bar's visibility, and updateFromCommands reverses it
     * through enableControlsAfterLoading.
     */
    public void setLoading() {
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mListViewFavs.setFocusable(false);
        mListViewFavs.setEnabled(false);

        mListViewContactsEmptyState.setEnabled(false);
        mListViewContactsEmptyState.setFocusable(false);

        mListViewSearchContact.setEnabled(false);
        mListViewSearchContact.setFocusable(false);

        mLayoutStartGroup.setFocusable(false);
        mLayoutStartGroup.setEnabled(false);

        mAutoCompleteSearch.setEnabled(false);
        mAutoCompleteSearch.setFocusable(false);
    }

    /**
     * True only while the bar is VISIBLE; updateFromCommands sets it to INVISIBLE, which counts as
     * not loading.
     */
    public boolean isLoading() {
        return (mLoadingProgressBar.getVisibility() == View.VISIBLE);
    }

    private void enableControlsAfterLoading() {
        mListViewFavs.setEnabled(true);
        mListViewFavs.setFocusable(true);
        mListViewContactsEmptyState.setEnabled(true);
        mListViewContactsEmptyState.setFocusable(true);
        mListViewSearchContact.setEnabled(true);
        mListViewSearchContact.setFocusable(true);
        mLayoutStartGroup.setEnabled(true);
        mLayoutStartGroup.setFocusable(true);
        mAutoCompleteSearch.setEnabled(true);
        // setFocusableInTouchMode(true) also makes the field focusable again, so touch can give it
        // focus.
        mAutoCompleteSearch.setFocusableInTouchMode(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending debounce timer so its task does not run against this activity's
        // views after destruction.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any child returning RESULT_OK closes this screen, whatever the request code.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Appends the extracted recent and favourite contacts, then sorts them by case-sensitive
     * display name, because the extraction returns them in HashSet order.
     */
    public void loadFavorites() {
        mStarredConversations.addAll(extractContactsFromFav());

        mNewConvFavorites.notifyDataSetChanged();
        Collections.sort(mStarredConversations, new Comparator<ContactEntry>() {

            @Override
            public int compare(ContactEntry o1, ContactEntry o2) {
                // compare by name

                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
    }

    /**
     * Builds up to eight distinct contacts, first from timeline conversations and then from saved
     * favourites. A HashSet removes equal entries, and listContainsPhoneNumber skips numbers
     * already represented. Unresolved favourites fall back to a plain entry; unresolved
     * conversations are dropped.
     */
    private List<ContactEntry> extractContactsFromFav() {
        Set<ContactEntry> tmpContactSet = new HashSet<>();
        for (TimeLineEntity timeLinedEntity : ConversationHelper.getInstance().getTimeLineEntities()) {
            // The check runs before each addition, and each pass adds at most one entry, so the
            // set stops at eight.
            if (tmpContactSet.size() > 7) {
                break;
            }
            String phoneNumber = timeLinedEntity.getConversationNumber();
            // Skips a number that loosely matches any number already held by a collected contact.
            if (!listContainsPhoneNumber(phoneNumber, tmpContactSet)) {
                // A company number with a comma is resolved through the directory. For
                // "<company>,204", split(",", -1)[1] gives "204", looked up as "x204". Only the
                // second comma-separated field is used.
                if ((RESTFulHelper.getInstance().isCentrexLogin()) && (phoneNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())) && (phoneNumber.contains(","))) {
                    String extension = phoneNumber.split(",", -1)[1];
                    ContactEntry centrexContact = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
                    if (centrexContact != null) {
                        tmpContactSet.add(centrexContact);
                    }
                } else
                {
                    // Any exception while resolving one conversation is logged, and that
                    // conversation is skipped.
                    try {
                        // Lookup order: the raw number; then "1" plus the number if it is 10
                        // characters long; then, under a centrex login, the company number, a
                        // comma and the number if it is at most 5 characters long.
                        String id = PhoneHelper.getInstance().searchIdByNumber(phoneNumber);
                        if ((id == null) && (phoneNumber.length() == 10)) {
                            id = PhoneHelper.getInstance().searchIdByNumber("1" + phoneNumber);
                        }
                        if ((id == null) && (RESTFulHelper.getInstance().isCentrexLogin()) && (phoneNumber.length() <= 5)) {
                            id = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumber);
                        }
                        ContactEntry tmpEntry = null;
                        if(id != null)
                            tmpEntry = PhoneHelper.getInstance().getContactEntryFromId(id);
                        // If nothing matched and the number has a comma, the field after the first
                        // comma is tried. If that field is 3 to 5 characters long, it is first
                        // looked up in the directory as "x" plus the field. If that fails, the
                        // same three device lookups are repeated on it.
                        if ((tmpEntry == null) && (phoneNumber != null) && (phoneNumber.contains(","))) {
                            String extension = phoneNumber.split(",", -1)[1];
                            if((extension.length() >= 3) && (extension.length() <= 5)) {
                                tmpEntry = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
                            }
                            if (tmpEntry == null) {
                                id = PhoneHelper.getInstance().searchIdByNumber(extension);
                                if ((id == null) && (extension.length() == 10)) {
                                    id = PhoneHelper.getInstance().searchIdByNumber("1" + extension);
                                }
                                if ((id == null) && (RESTFulHelper.getInstance().isCentrexLogin()) && (extension.length() <= 5)) {
                                    id = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + extension);
                                }
                                 if (id != null) {
                                    tmpEntry = PhoneHelper.getInstance().getContactEntryFromId(id);
                                }
                            }
                        }
                        // Conversations that resolve to no contact are left out of the grid.
                        if (tmpEntry != null) {
                            tmpContactSet.add(tmpEntry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Favourites are only considered after the timeline, under the same cap of eight.
        for (FavoriteEntry favEntry : ConversationHelper.getInstance().getFavoriteContacts()) {
            if (tmpContactSet.size() > 7) {
                break;
            }
            String alias = favEntry.getLabel();
            String favNumber = favEntry.getPhoneNumber();
            // A favourite needs both a label and a number to be considered.
            if ((alias != null) && (favNumber != null)) {

                if (!listContainsPhoneNumber(favNumber, tmpContactSet)) {
                    if ((RESTFulHelper.getInstance().isCentrexLogin()) && (favNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())) && (favNumber.contains(","))) {
                        String extension = favNumber.split(",", -1)[1];
                        ContactEntry centrexContact = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
                        if (centrexContact != null) {
                            tmpContactSet.add(centrexContact);
                        }
                        else {
                            // If the directory has no match, a plain entry is built that uses the
                            // favourite number as both its id and its phone, with the label as its
                            // name.
                            tmpContactSet.add(new ContactEntry(favNumber, alias, new PhoneEntry(favNumber, favNumber)));
                        }

                    } else {

                        String id = PhoneHelper.getInstance().searchIdByNumber(favNumber);
                        if ((id == null) && (favNumber.length() == 10)) {
                            id = PhoneHelper.getInstance().searchIdByNumber("1" + favNumber);
                        }
                        if ((id == null) && (RESTFulHelper.getInstance().isCentrexLogin()) && (favNumber.length() <= 5)) {
                            id = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + favNumber);
                        }
                        ContactEntry tmpEntry = null;
                        if(id != null)
                            tmpEntry = PhoneHelper.getInstance().getContactEntryFromId(id);
                        if ((tmpEntry == null) && (favNumber != null) && (favNumber.contains(","))) {
                            String extension = favNumber.split(",", -1)[1];
                            if((extension.length() >= 3) && (extension.length() <= 5)) {
                                tmpEntry = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
                            }
                            if (tmpEntry == null) {
                                id = PhoneHelper.getInstance().searchIdByNumber(extension);
                                if ((id == null) && (extension.length() == 10)) {
                                    id = PhoneHelper.getInstance().searchIdByNumber("1" + extension);
                                }
                                if ((id == null) && (RESTFulHelper.getInstance().isCentrexLogin()) && (extension.length() <= 5)) {
                                    id = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + extension);
                                }
                                if (id != null) {
                                    tmpEntry = PhoneHelper.getInstance().getContactEntryFromId(id);
                                }
                            }
                        }

                        if (tmpEntry != null) {
                            tmpContactSet.add(tmpEntry);
                        }
                        else {
                            // Same fallback as above, so every considered favourite that is not a
                            // duplicate appears in the grid.
                            tmpContactSet.add(new ContactEntry(favNumber, alias, new PhoneEntry(favNumber, favNumber)));
                        }
                    }
                }
            }
        }

        // Copies the set into a list; the order is unspecified until loadFavorites sorts it.
        List<ContactEntry> list = new ArrayList<>(tmpContactSet);
        return list;
    }

    /**
     * Linear scan over every phone of every entry using PhoneNumberUtils.compare, which matches
     * numbers loosely rather than by exact string equality.
     */
    private boolean listContainsPhoneNumber(String number, Collection<ContactEntry> entries) {
        for (ContactEntry entry : entries) {
            for (PhoneEntry numEntry : entry.getPhoneNumbers()) {
                if (PhoneNumberUtils.compare(number, numEntry.getPhoneNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends the company directory to mContacts when one is available, flags the first equal
     * entry of each ITT contact, and re-sorts with the same ordering used in onLoadFinished.
     * Called from onCreate and from onLoadFinished.
     */
    private void loadContacts () {
        //directory
        ArrayList<ContactEntry> directory = RESTFulHelper.getInstance().getCompanyDirectory();
        if (directory != null) {
            mContacts.addAll(directory);
        }

        //keep star consistency
        ArrayList<ContactEntry> iTTContacts = PushAppHelper.getInstance().getiTTContacts();
        if (iTTContacts != null) {
            for (ContactEntry iTTEntry :iTTContacts) {
                if (mContacts.contains(iTTEntry)) {
                    mContacts.get(mContacts.indexOf(iTTEntry)).setITT(true);
                }
            }
        }

        Collections.sort(mContacts, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry o1, ContactEntry o2) {
                // compare ITT first
                if ((o1.isITT()) && (!o2.isITT())) {
                    return -1;
                }
                if (!(o1.isITT()) && (o2.isITT())) {
                    return 1;
                }

                boolean o1HasNumber = o1.hasPhoneNumber();
                boolean o2HasNumber = o2.hasPhoneNumber();


                if (o1HasNumber && !o2HasNumber) {
                    return -1;
                }
                if (!o1HasNumber && o2HasNumber) {
                    return 1;

                }
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
    }

    /**
     * Overload that looks up a string resource by name. An identifier of 0 means the resource is
     * absent, in which case the name is logged and the literal "Not found" is returned.
     */
    public String getString(String pName){
        int resourceId = getResources().getIdentifier(pName, "string", getPackageName());
        if (resourceId == 0){
            Log.e(TAG, "Cannot find resource String: " + pName);
            return "Not found";
        }
        else{
            return getResources().getString(resourceId);
        }
    }

    /**
     * Resolves a resource of the given type by name in this package; returns 0 when no such
     * resource exists.
     */
    public int getID(String pType, String pName){
        return getResources().getIdentifier(pName, pType, getPackageName());
    }

    /**
     * Returns null for null input, and leaves characters missing from MAP_NORM as they are. For
     * example, "Élodie Garçon" becomes "Elodie Garcon", with the same length.
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i=0; i<sb.length(); i++) {
            Character c = MAP_NORM.get(sb.charAt(i));
            if (c != null) {
                sb.setCharAt(i, c.charValue());
            }
        }
        return sb.toString();
    }

    /**
     * For "COMMAND_KEY_OPEN", hides the progress bar and re-enables the controls. The trimmed
     * first response element is treated as the conversation id; a value starting with "error" goes
     * to server error handling, otherwise the chat screen opens and this one finishes. A null or
     * empty response shows a toast. "COMMAND_KEY_ADD_PEOPLE" returns RESULT_OK with the incoming
     * intent. Any other command is ignored.
     */
    @Override
    public void updateFromCommands(String pCommand, ArrayList<String> pResponse) {
        if (pCommand.equals("COMMAND_KEY_OPEN")) {
            mLoadingProgressBar.setVisibility(View.INVISIBLE);
            enableControlsAfterLoading();
            if ((pResponse != null) && (pResponse.size() != 0)) {
                String conversationID = pResponse.get(0).trim();
                if (conversationID.startsWith("error")) {
                    RBBUtils.manageServerError(conversationID);
                } else {
                    Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ChatDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ConversationID", conversationID);
                    try {
                        // If opening the conversation throws, the failure is only logged and the
                        // chat screen is still started.
                        ConversationHelper.getInstance().openConversation(conversationID);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    finish();
                }
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        }
        else if (pCommand.equals("COMMAND_KEY_ADD_PEOPLE")) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }
}
