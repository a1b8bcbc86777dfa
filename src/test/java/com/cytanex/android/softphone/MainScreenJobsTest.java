package com.cytanex.android.softphone;

import static com.cytanex.Waits.opens;
import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.chat.ShareWithContactsActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.onboarding.OnboardingMain;
import com.cytanex.android.softphone.search.ContactEntryModelData;
import com.cytanex.stubs.StandInsProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main screen's jobs from a login against the stand-in servers (stubs/server/seed.json): mark
 * everything read, the onboarding banner, its cell-number popup and card, the cell-number card,
 * the offline banner, the timeline's multi-select (mark read, leave), the contacts tab, contact
 * details from search, the dial pad's suggestions and chat button, the profile and its new cell
 * number, a contact's launcher shortcut, the account settings and the connection test. Centrex
 * ada is "101@15145550600", bob "102@15145550600"; residential carol "15145550642".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainScreenJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void phone() {
        LoginFixture.phone();
        PreferenceHelper.getInstance().setPref("PERMISSION_APPVERSION_LAST_ASKED", LifeCycleHelper.getInstance().getAppVersionName());
    }

    @After
    public void logout() throws Exception {
        LoginFixture.logout();
    }

    private static void signIn(String user, String password) {
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usertxt)).setText(user);
        ((EditText) login.findViewById(R.id.login_passtxt)).setText(password);
        login.findViewById(R.id.login_loginbtn).performClick();
    }

    private static NGMainTabActivity login(String user, String password) throws Exception {
        signIn(user, password);
        return opens(NGMainTabActivity.class);
    }

    static <T extends Fragment> T tab(NGMainTabActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void firstLoginsOnboardingFinishAsksForACellNumberAndMarkAllReadClearsTheUnread() throws Exception {
        // Ada writes to bob, so bob has something unread.
        PreferenceHelper.getInstance().setPref("vmid", "101@7001");
        PreferenceHelper.getInstance().setPref("mynumber", "15145550600,101");
        ConversationHelper.getInstance().saveUploadNewMessage("c1", "Are you there?", false);
        PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", false);

        signIn("102@15145550600", "bob-pass");
        Fragment timeline = opens(OnboardingMain.class).getSupportFragmentManager().getFragments().get(0);
        // Bob has a confirmed cell number: on to the main screen.
        timeline.getView().findViewById(R.id.goDialPadButton).performClick();
        NGMainTabActivity main = opens(NGMainTabActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_new_conv).getVisibility());
        // Its finish ends the tutorial and asks for a cell number; "now" opens the profile.
        main.findViewById(R.id.new_conv_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.layout_new_conv).getVisibility());
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", false));
        UCaaSScreensTest.popups(main).get(0).findViewById(R.id.add_opn_now).performClick();
        opens(ProfileActivity.class);
        assertEquals(0, UCaaSScreensTest.popups(main).size());
        // The onboarding card is in the timeline too: a tap shows the popup.
        ListView list = tab(main, TimeLineActivity.class).getListView();
        int card = 0;
        while (((TimeLineEntity) list.getAdapter().getItem(card)).getEEntityType() != TimeLineEntity.EEntityType.ONBOARDING) card++;
        list.getAdapter().getView(card, null, list).performClick();
        UCaaSScreensTest.popups(main).get(0).findViewById(R.id.gotit).performClick();
        assertEquals(0, UCaaSScreensTest.popups(main).size());

        waitFor(() -> ConversationHelper.getInstance().getUnreadTimeLineCount() > 0);
        shadowOf(main).clickMenuItem(R.id.setAllRead);
        waitFor(() -> ConversationHelper.getInstance().getUnreadTimeLineCount() == 0);
        assertTrue(ConversationHelper.getInstance().getTimeLineEntities().size() > 0);

        // Ada writes again, then the screen is recreated (a rotation): "all read" is not sent again.
        String bob = PreferenceHelper.getInstance().getStringPreference("vmid", null);
        PreferenceHelper.getInstance().setPref("vmid", "101@7001");
        ConversationHelper.getInstance().saveUploadNewMessage("c1", "Still there?", false);
        PreferenceHelper.getInstance().setPref("vmid", bob);
        main.recreate();
        LoginFixture.waitForTasks();
        ConversationHelper.getInstance().synchronizeTimeLineFeed(PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + bob));
        assertEquals(1, ConversationHelper.getInstance().getUnreadTimeLineCount());
    }

    /** The add-your-cell-number card's place in the timeline, or -1. */
    static int opnCard(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TimeLineEntity) list.getAdapter().getItem(i)).getEEntityType() == TimeLineEntity.EEntityType.OPN) return i;
        }
        return -1;
    }

    @Test
    public void firstLoginsCellNumberCardOpensTheProfileAndGoesAtLater() throws Exception {
        // Carol has no number of her own (ada's is in the profile test, UCaaS users' in the drawer test: no card)
        NGMainTabActivity main = login("15145550642", "carol-pass");
        final ListView list = tab(main, TimeLineActivity.class).getListView();
        View card = list.getAdapter().getView(opnCard(list), null, list);
        assertEquals(main.getString(R.string.opn_timeline_cell_message), ((TextView) card.findViewById(R.id.messageText)).getText().toString());

        card.findViewById(R.id.rateNow).performClick();
        opens(ProfileActivity.class);
        card.findViewById(R.id.rateLater).performClick();
        waitFor(() -> opnCard(list) < 0);
    }

    /** Another app's provider that is only read: each test's gives its query (and type). */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's contacts app as far as the contacts tab reads it: named contacts. */
    public static class DeviceContacts extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(ContactsContract.Contacts._ID) ? "7"
                            : projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? "Chris Device"
                            : projection[i].equals(ContactsContract.Contacts.HAS_PHONE_NUMBER) ? 1 : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Test
    public void timelineShowsTheOfflineBannerWhileTheNetworkIsGone() throws Exception {
        NGMainTabActivity main = login("101@15145550600", "ada-pass");
        View banner = tab(main, TimeLineActivity.class).getView().findViewById(R.id.layoutEvent);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        ShadowConnectivityManager phone = shadowOf(cm);

        phone.setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        phone.setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    private static int position(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((TimeLineEntity) list.getAdapter().getItem(i)).getConversationID())) return i;
        }
        return -1;
    }

    /** The timeline card of a conversation, drawn afresh. */
    private static View card(ListView list, String id) {
        int i = position(list, id);
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    private static int unread(ListView list, String id) {
        return ((TimeLineEntity) list.getAdapter().getItem(position(list, id))).getUnreadCount();
    }

    /** Long-presses the first card, taps the second, then picks the action bar's item. */
    private static void selectBothAndPick(ListView list, String first, String second, int item) throws Exception {
        card(list, first).performLongClick();
        card(list, second).performClick();
        pick(list, item);
    }

    /** Picks the item of the timeline's action bar. */
    private static void pick(ListView list, int item) throws Exception {
        Field field = TimeLineAdapter.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list.getAdapter());
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(item), 0);
    }

    /** Scrolls to a card and holds a finger on it: the long press is taken (the phone buzzes), then the finger lifts. */
    private static void longPress(ListView list, String id) {
        list.setSelection(position(list, id));
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position(list, id) - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(row).lastHapticFeedbackPerformed());
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView badge(NGMainTabActivity main) {
        return main.findViewById(R.id.tabLayout).findViewById(R.id.new_notifications);
    }

    @Test
    public void twoSelectedConversationsAreMarkedReadAndThenLeft() throws Exception {
        // Bob opens two channels with Ada and writes in each.
        PreferenceHelper.getInstance().setPref("vmid", "102@7001");
        PreferenceHelper.getInstance().setPref("mynumber", "15145550600,102");
        final String one = PushAppHelper.getInstance().sendToServer("channel create dev 102@7001 101").trim();
        final String two = PushAppHelper.getInstance().sendToServer("channel create dev 102@7001 101").trim();
        ConversationHelper.getInstance().saveUploadNewMessage(one, "First", false);
        ConversationHelper.getInstance().saveUploadNewMessage(two, "Second", false);

        NGMainTabActivity main = login("101@15145550600", "ada-pass");
        final ListView list = tab(main, TimeLineActivity.class).getListView();
        waitFor(() -> position(list, one) >= 0 && position(list, two) >= 0 && unread(list, one) > 0 && unread(list, two) > 0);
        assertEquals(String.valueOf(ConversationHelper.getInstance().getUnreadTimeLineCount()), badge(main).getText().toString());
        int white = main.getColor(R.color.white);
        assertEquals(white, ((TextView) card(list, one).findViewById(R.id.conversationName)).getCurrentTextColor());
        // A colleague's card (bob, c1) shows his extension.
        assertEquals("102", ((TextView) card(list, "c1").findViewById(R.id.pbxExtText)).getText().toString());

        selectBothAndPick(list, one, two, R.id.menu_set_as_read);
        waitFor(() -> unread(list, one) == 0 && unread(list, two) == 0);
        for (String id : new String[] {one, two}) {
            assertNotEquals(white, ((TextView) card(list, id).findViewById(R.id.conversationName)).getCurrentTextColor());
        }
        int left = ConversationHelper.getInstance().getUnreadTimeLineCount();
        assertTrue(left == 0 ? badge(main).getVisibility() != View.VISIBLE : badge(main).getText().toString().equals(String.valueOf(left)));

        // Leaving both, each picked by a long press (the second one is taken too: it joins the
        // selection). One reply per channel, no error.
        ShadowToast.reset();
        longPress(list, one);
        longPress(list, two);
        pick(list, R.id.menu_leave);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> position(list, one) < 0 && position(list, two) < 0);
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void contactsTabListsDirectoryAndPhoneContactsMarksAppUsersAndFiltersCompany() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        NGMainTabActivity main = login("101@15145550600", "ada-pass");
        // A contact added on the phone reaches the app through its contacts observer.
        main.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        main.getViewPager().setCurrentItem(2);
        final ListView list = tab(main, ContactsActivity.class).getView().findViewById(R.id.contactsList);

        // Ada, Bob, the voicemail entry and the phone's Chris; the discovery marks Bob's extension.
        waitFor(() -> list.getAdapter().getCount() == 4 && ((ContactEntry) list.getAdapter().getItem(1)).isITT());
        assertEquals("Ada Lovelace", ((ContactEntry) list.getAdapter().getItem(0)).getDisplayName());
        View bob = list.getAdapter().getView(1, null, list);
        assertEquals("Bob Tremblay", ((TextView) bob.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.ittMark).getVisibility());
        assertEquals("Chris Device", ((ContactEntry) list.getAdapter().getItem(2)).getDisplayName());
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.ittMark).getVisibility());

        // The menu, rebuilt for the page, offers both filters
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_all_contact).isVisible() && menu.findItem(R.id.menu_company_contact).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_company_contact);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(main).clickMenuItem(R.id.menu_all_contact);
        assertEquals(4, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        assertEquals("Bob Tremblay", ((TextView) opens(ContactInfosActivity.class).findViewById(R.id.contact_name)).getText().toString());
    }

    @Test
    public void searchOpensContactDetailsWhoseChatButtonOpensTheConversation() throws Exception {
        NGMainTabActivity main = login("101@15145550600", "ada-pass");
        shadowOf(main).clickMenuItem(R.id.search);
        SearchActivityTriplet search = opens(SearchActivityTriplet.class);
        ((EditText) search.findViewById(R.id.searchEditText)).setText("tremblay");
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = search.findViewById(R.id.searchList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Of the contacts only Bob; his conversations are listed too
        int contact = -1, contacts = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ContactEntryModelData) {
                contact = i;
                contacts++;
            }
        }
        assertEquals(1, contacts);
        list.getAdapter().getView(contact, null, list).performClick();

        ContactInfosActivity infos = opens(ContactInfosActivity.class);
        assertEquals("Bob Tremblay", ((TextView) infos.findViewById(R.id.contact_name)).getText().toString());
        ViewGroup numbers = infos.findViewById(R.id.phoneNumbersLayout);
        assertEquals(2, numbers.getChildCount());
        numbers.getChildAt(0).findViewById(R.id.text_icon).performClick();
        assertEquals("c1", opens(ChatDialogActivity.class).getIntent().getStringExtra("ConversationID"));
    }

    @Test
    public void dialPadSuggestsTheContactsWithTheDigitsAndItsChatButtonOpensTheConversation() throws Exception {
        NGMainTabActivity main = login("101@15145550600", "ada-pass");
        tab(main, TimeLineActivity.class).getView().findViewById(R.id.goDialPadButton).performClick();
        PhoneActivity dialPad = opens(PhoneActivity.class);
        assertEquals(View.VISIBLE, dialPad.findViewById(R.id.chat_label).getVisibility());
        // The suggestions: the contacts with a number containing the digits (Ada and Bob, then Bob).
        final RecyclerView suggestions = dialPad.findViewById(R.id.searchListViewDialpad);
        dialPad.findViewById(R.id.dialbtn1).performClick();
        dialPad.findViewById(R.id.dialbtn0).performClick();
        waitFor(() -> suggestions.getAdapter().getItemCount() == 2);
        dialPad.findViewById(R.id.dialbtn2).performClick();
        waitFor(() -> suggestions.getAdapter().getItemCount() == 1);
        dialPad.findViewById(R.id.chatImageView).performClick();
        assertEquals("c1", opens(ChatDialogActivity.class).getIntent().getStringExtra("ConversationID"));
        assertTrue(dialPad.isFinishing());
    }

    @Test
    public void profileShowsTheUsersNameAndOtherNumbersAndAddsACellNumber() throws Exception {
        NGMainTabActivity main = login("101@15145550600", "ada-pass");
        // Ada has her cell number: no card asks for one
        assertEquals(-1, opnCard(tab(main, TimeLineActivity.class).getListView()));
        main.findViewById(R.id.contact_cardView).performClick();
        ProfileActivity profile = opens(ProfileActivity.class);
        assertEquals("Ada Lovelace", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        ViewGroup opns = profile.findViewById(R.id.opnsLayout);
        assertEquals(1, opns.getChildCount());
        assertTrue(((TextView) opns.getChildAt(0)).getText().toString().replaceAll("[^0-9]", "").endsWith("5145559101"));

        // A new cell number waits for its validation call and is listed as not confirmed yet
        ((EditText) profile.findViewById(R.id.cellEditText)).setText("5145557777");
        profile.findViewById(R.id.buttonAddOPN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in "calls" the number by printing its code on its output (stand-ins.log).
        File log = new File(System.getProperty("java.io.tmpdir"), "stand-ins.log");
        long from = log.length();
        ((android.app.AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("CALLOPN")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, opns.getChildCount());
        String added = ((TextView) opns.getChildAt(1)).getText().toString();
        assertTrue(added.replaceAll("[^0-9]", "").equals("5145557777") && added.endsWith(profile.getString(R.string.profile_unvalidated)));
        assertFalse(profile.isFinishing());

        // The code the call says confirms it; a wrong one is refused and asked again.
        final Matcher said = Pattern.compile("call to 15145557777 says code (\\d+)").matcher("");
        waitFor(() -> said.reset(new String(Files.readAllBytes(log.toPath()), "UTF-8").substring((int) from)).find());
        ShadowToast.reset();
        answerCode("0");
        waitFor(() -> profile.getString(R.string.opn_wrong_code).equals(ShadowToast.getTextOfLatestToast()));
        answerCode(said.group(1));
        waitFor(() -> RESTFulHelper.getInstance().getUnvalidatedOPNS().isEmpty() && opns.getChildCount() == 2
                && !((TextView) opns.getChildAt(1)).getText().toString().endsWith(profile.getString(R.string.profile_unvalidated)));
        assertEquals("15145557777", RESTFulHelper.getInstance().getMyOPNS().get(1).getOPNNumber());
    }

    /** Types a code into the dialog that asks for the validation call's code. */
    private static void answerCode(String code) {
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(code);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aContactsLauncherShortcutOpensTheChatWithThatContact() throws Exception {
        login("101@15145550600", "ada-pass");
        ShortcutInfoCompat bob = null;
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication())) {
            if (shortcut.getShortLabel().toString().equals("Bob Tremblay")) bob = shortcut;
        }
        waitFor(() -> !ConversationHelper.getInstance().getTimeLineEntities().isEmpty());
        Robolectric.buildActivity(SplashActivity.class, bob.getIntent()).setup();
        opens(NGMainTabActivity.class);
        // Opened again with the timeline in: Bob from it, then the directory's others (Ada, the
        // voicemail entry), three shortcuts.
        HashSet<String> ids = new HashSet<>();
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication())) {
            ids.add(shortcut.getId());
        }
        assertEquals(3, ids.size());
        // No conversation is named by the extension: the server opens the direct one with bob.
        assertEquals("c1", opens(ChatDialogActivity.class).getIntent().getStringExtra("ConversationID"));

        // The share sheet offers it: the launcher declares a share target of the shortcut's category.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        XmlResourceParser targets = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(pm, "android.app.shortcuts");
        HashSet<String> categories = new HashSet<>();
        for (int e; (e = targets.next()) != XmlResourceParser.END_DOCUMENT; ) {
            if (e == XmlResourceParser.START_TAG && targets.getName().equals("category")) categories.add(targets.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
        }
        assertTrue(categories.containsAll(bob.getCategories()));
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hi").putExtra(Intent.EXTRA_SHORTCUT_ID, bob.getId())).setup();
        assertEquals(bob.getId(), opens(ShareWithContactsActivity.class).getIntent().getStringExtra("CONTACT_PHONE_NUMBER"));
    }

    @Test
    public void accountSettingsAreReadFromTheAccountAndChangesSavedToIt() throws Exception {
        // Ada's account has no 911 locations: no row for them
        NGMainTabActivity main = login("101@15145550600", "ada-pass");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        opens(SettingsActivity.class).findViewById(R.id.layout_settingsAccount).performClick();
        assertNull(opens(PreferenceAccount.class).findPreference("_911List"));
        logout();
        phone();

        main = login("15145550642", "carol-pass");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = opens(SettingsActivity.class);
        settings.findViewById(R.id.layout_settingsAccount).performClick();
        PreferenceAccount account = opens(PreferenceAccount.class);

        final RESTFulHelper rest = RESTFulHelper.getInstance();
        EditTextPreference rings = (EditTextPreference) account.findPreference("telRingCount");
        assertEquals(rest._rawSettings.get("telRingCount"), rings.getText());
        ListPreference locations = (ListPreference) account.findPreference("_911List");
        assertEquals(new HashSet<>(Arrays.asList("Home", "Cottage")), new HashSet<>(Arrays.asList(locations.getEntryValues())));
        final String other = locations.getValue().equals("Home") ? "Cottage" : "Home";
        final String count = rings.getText().equals("3") ? "5" : "3";

        // The server's replies to the saves are read back into the account's settings. (Reading
        // them again meanwhile would write the old value back to the screen, which saves it.)
        rings.setText(count);
        waitFor(() -> count.equals(rest._rawSettings.get("telRingCount")));
        locations.setValue(other);
        waitFor(() -> other.equals(rest._911List.get("current")));

        // The password changed elsewhere: the account refuses it (401) and the screen stays shut
        rest.init("15145550642", "wrong");
        settings.findViewById(R.id.layout_settingsAccount).performClick();
        assertEquals("Error while trying to get Account Settings from Cytanex", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionTestMeasuresTheEchoOfThePushHost() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_settingsApplication).performClick();
        PreferencesApplication prefs = opens(PreferencesApplication.class);
        prefs.findPreference("APTestConnectionManualText").getOnPreferenceClickListener()
                .onPreferenceClick(prefs.findPreference("APTestConnectionManualText"));
        TestConnectionActivity test = opens(TestConnectionActivity.class);
        final TextView title = test.findViewById(R.id.title);
        // No result yet: the status claims no bad connection.
        TextView status = test.findViewById(R.id.text1);
        assertNotEquals(test.getString(R.string.testconnectiontitlebadconn1), status.getText().toString());
        waitFor(() -> title.getVisibility() == View.VISIBLE);
        assertNotEquals(test.getString(R.string.testconnectiontitlenoconn), title.getText().toString());
        assertTrue(((TextView) test.findViewById(R.id.text1)).getText().toString().contains("/300 ("));
        assertTrue(test.findViewById(R.id.retry).isEnabled());
        assertFalse(test.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE);
        // Retry's new test claims none either.
        test.findViewById(R.id.retry).performClick();
        assertNotEquals(test.getString(R.string.testconnectiontitlebadconn1), status.getText().toString());
        waitFor(() -> test.findViewById(R.id.retry).isEnabled());
    }
}
