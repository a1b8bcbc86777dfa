package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.chat.ChatGroupDialogActivity;
import com.cytanex.android.softphone.chat.StartNewChatActivity;
import com.cytanex.android.softphone.contacts.FavoriteEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The main screen as the push server's replies reach it: the timeline tab shows one card per
 * conversation (newest first, unread-only filter) that opens its chat, a voicemail's card its
 * transcription, and the rating card; the favorites tab the favorites, a tap calls one; the tab
 * badge counts unread conversations; its buttons and menu open the dial pad, settings and a new
 * chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainScreenTest {

    // Two conversations: Alice (read, older) and a channel with 3 unread messages (newer)
    private static final String FEED =
            "c1|Alice|5145550001|DIRECT|NO|NO|0|1000|x|x|5145550001|Alice|5145550001|TEXT|text=hello\n"
            + "c2|Team|c2|PUBLIC|STAR|NO|3|2000|x|x|5145550002|Bob|5145550002|TEXT|text=hi";

    private ActivityController<NGMainTabActivity> controller;
    private NGMainTabActivity main;

    @Before
    public void setUp() {
        // The screen asks the push server for the timeline and favorites as it opens. Their
        // replies (an error for this signed-out phone, or the stand-in's answer when one from
        // another build is listening) must be in before a test hands the screen its own, else a
        // late one replaces the test's feed: the requests run at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The add-your-cell-number card (MainScreenJobsTest) is put off: it would top every list here
        PreferenceHelper.getInstance().setPref("CLICK_ON_LATER_OPN", true);
        controller = Robolectric.buildActivity(NGMainTabActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        ConversationHelper.getInstance().clearCachedElements();
        PreferenceHelper.getInstance().clearPrefs();
        ConversationHelper.getInstance().synchronizeFavorites("empty");
        PhoneHelper.getInstance().resetCallAfterPingResult();
        RESTFulHelper.getInstance().setLogedIn(false);
        controller.pause().stop().destroy();
    }

    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void reply(String key, String data) {
        main.updateFromCommands(key, new ArrayList<>(Collections.singletonList(data)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number a call started from the screen will dial once the line test before it ends. */
    static String dialled() throws Exception {
        Field number = PhoneHelper.class.getDeclaredField("mNumberAfterPingResult");
        number.setAccessible(true);
        return (String) number.get(PhoneHelper.getInstance());
    }

    private void opened(Class<?> type) {
        assertEquals(type.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timelineShowsOneCardPerConversationNewestFirstCountsUnreadAndOpensOne() {
        reply("COMMAND_KEY_TIMELINE", FEED);

        ListView list = tab(TimeLineActivity.class).getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("c2", ((TimeLineEntity) list.getAdapter().getItem(0)).getConversationID());
        assertEquals(1, ConversationHelper.getInstance().getUnreadTimeLineCount());
        TextView badge = main.findViewById(R.id.tabLayout).findViewById(R.id.new_notifications);
        assertEquals("1", badge.getText().toString());

        // Unread only, and it stays so when the feed comes again; a second tap brings all back
        View filter = tab(TimeLineActivity.class).getView().findViewById(R.id.imageView_filters);
        filter.performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("c2", ((TimeLineEntity) list.getAdapter().getItem(0)).getConversationID());
        reply("COMMAND_KEY_TIMELINE", FEED);
        assertEquals(1, list.getAdapter().getCount());
        filter.performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("c1", ((TimeLineEntity) list.getAdapter().getItem(1)).getConversationID());

        // A card's tap opens its conversation: a channel in the group chat, a direct one alone
        list.getAdapter().getView(0, null, list).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatGroupDialogActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c2", chat.getStringExtra("ConversationID"));
        list.getAdapter().getView(1, null, list).performClick();
        opened(ChatDialogActivity.class);
    }

    @Test
    public void voicemailCardShowsItsTranscriptionWhole() {
        reply("COMMAND_KEY_TIMELINE", "c5|Alice|5145550001|DIRECT|NO|NO|1|5000|x|x|5145550001|Alice|5145550001|VOICEMAIL|"
                + "text=Call me back at 5, press 1 = yes~filename=1797000001_5145550001_vm.mp3");

        ListView list = tab(TimeLineActivity.class).getListView();
        TextView message = list.getAdapter().getView(0, null, list).findViewById(R.id.messageText);
        assertEquals("Call me back at 5, press 1 = yes", message.getText().toString());
    }

    @Test
    public void ratingCardJoinsFourConversationsUntilPutOffByLaterOrRated() {
        reply("COMMAND_KEY_TIMELINE", FEED + "\n"
                + "c3|Carol|5145550003|DIRECT|NO|NO|0|3000|x|x|5145550003|Carol|5145550003|TEXT|text=a\n"
                + "c4|Dan|5145550004|DIRECT|NO|NO|0|4000|x|x|5145550004|Dan|5145550004|TEXT|text=b");
        ListView list = tab(TimeLineActivity.class).getListView();
        assertEquals(5, list.getAdapter().getCount());
        int rating = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TimeLineEntity) list.getAdapter().getItem(i)).getEEntityType() == TimeLineEntity.EEntityType.RATING) {
                rating = i;
            }
        }
        View card = list.getAdapter().getView(rating, null, list);
        card.findViewById(R.id.rateLater).performClick();
        tab(TimeLineActivity.class).refreshActivity();
        assertEquals(4, list.getAdapter().getCount());

        // A week on, "later" is reset and the card is back; rating opens the store, for good
        PreferenceHelper.getInstance().setPref("CLICK_ON_LATER", false);
        tab(TimeLineActivity.class).refreshActivity();
        assertEquals(5, list.getAdapter().getCount());
        list.getAdapter().getView(rating, null, list).findViewById(R.id.rateNow).performClick();
        assertEquals("market://details?id=com.cytanex", shadowOf(main).getNextStartedActivity().getDataString());
        tab(TimeLineActivity.class).refreshActivity();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void favoritesTabShowsTheServersFavoritesAndATapCallsOne() throws Exception {
        // Signed in at Northwind: a colleague's number is shown as the extension; a number with
        // pauses keeps them and the digits after them.
        RESTFulHelper.getInstance().init("15145550200", "1001", "pw");
        reply("COMMAND_KEY_FAVORITES", "15145550200,1003|Carla Diaz|0\n5145550003|Carol|1\n18005551234,,4321|Help desk|0");

        View view = tab(FavoriteContactsActivity.class).getView();
        ListView list = view.findViewById(R.id.favoritesList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, view.findViewById(R.id.textView_nofavorites).getVisibility());
        int carol = -1;
        HashSet<String> numbers = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            carol = ((FavoriteEntry) list.getAdapter().getItem(i)).getPhoneNumber().equals("5145550003") ? i : carol;
            numbers.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.favoriteNumber)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("1003", "(514) 555-0003", "+1 (800) 555-1234,,4321")), numbers);
        list.performItemClick(null, carol, carol);
        opened(IncallActivity.class);
        assertTrue(dialled().endsWith("5145550003"));

        reply("COMMAND_KEY_FAVORITES", "empty");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.textView_nofavorites).getVisibility());
    }

    @Test
    public void dialPadButtonAndToolbarItemsOpenTheirScreens() {
        tab(TimeLineActivity.class).getView().findViewById(R.id.goDialPadButton).performClick();
        opened(PhoneActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        opened(SettingsActivity.class);

        // New chat: not for a residential line without texting
        Menu menu = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.chat).isVisible());
        PreferenceHelper.getInstance().setPref("IS_SMS_ENABLED", "true");
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu = ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.chat).isVisible());
        shadowOf(main).clickMenuItem(R.id.chat);
        opened(StartNewChatActivity.class);

        assertTrue(menu.findItem(R.id.setAllRead).isVisible());
    }
}
