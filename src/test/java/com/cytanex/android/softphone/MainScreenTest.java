package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The main screen as the push server's replies reach it: the timeline tab shows one card per
 * conversation (newest first, unread-only filter), the favorites tab the favorites, and the tab
 * badge the number of unread conversations; its buttons and menu open the dial pad and settings.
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
        controller = Robolectric.buildActivity(NGMainTabActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        ConversationHelper.getInstance().clearCachedElements();
        PreferenceHelper.getInstance().clearPrefs();
        ConversationHelper.getInstance().synchronizeFavorites("empty");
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

    @Test
    public void timelineShowsOneCardPerConversationNewestFirstAndCountsUnread() {
        reply("COMMAND_KEY_TIMELINE", FEED);

        ListView list = tab(TimeLineActivity.class).getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("c2", ((TimeLineEntity) list.getAdapter().getItem(0)).getConversationID());
        assertEquals(1, ConversationHelper.getInstance().getUnreadTimeLineCount());
        TextView badge = main.findViewById(R.id.tabLayout).findViewById(R.id.new_notifications);
        assertEquals("1", badge.getText().toString());

        // Unread only
        tab(TimeLineActivity.class).getView().findViewById(R.id.imageView_filters).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("c2", ((TimeLineEntity) list.getAdapter().getItem(0)).getConversationID());
    }

    @Test
    public void ratingCardJoinsFourConversationsUntilPutOffByLater() {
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
    }

    @Test
    public void favoritesTabShowsTheServersFavorites() {
        reply("COMMAND_KEY_FAVORITES", "5145550001|Alice|0\n5145550003|Carol|1");

        View view = tab(FavoriteContactsActivity.class).getView();
        ListView list = view.findViewById(R.id.favoritesList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, view.findViewById(R.id.textView_nofavorites).getVisibility());

        reply("COMMAND_KEY_FAVORITES", "empty");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.textView_nofavorites).getVisibility());
    }

    @Test
    public void contactsTabListsTheCompanyDirectoryByName() throws Exception {
        ArrayList<ContactEntry> directory = new ArrayList<>(Arrays.asList(
                new ContactEntry("x201", "Zoe Zed", new PhoneEntry("201", "Ext", true)),
                new ContactEntry("x202", "Adam Ant", new PhoneEntry("202", "Ext", true))));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(main.getFilesDir(), "tripletContacts.ser")))) {
            out.writeObject(directory);
        }
        RESTFulHelper.getInstance().deserializeTripletContacts();

        main.getViewPager().setCurrentItem(2);
        shadowOf(main).clickMenuItem(R.id.menu_all_contact);

        ListView list = tab(ContactsActivity.class).getView().findViewById(R.id.contactsList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Adam Ant", ((ContactEntry) list.getAdapter().getItem(0)).getDisplayName());
        RESTFulHelper.getInstance().getCompanyDirectory().removeAll(directory);
    }

    @Test
    public void dialPadButtonAndSettingsMenuOpenTheirScreens() {
        tab(TimeLineActivity.class).getView().findViewById(R.id.goDialPadButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
