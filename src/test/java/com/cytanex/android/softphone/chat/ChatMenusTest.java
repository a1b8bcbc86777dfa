package com.cytanex.android.softphone.chat;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.stubs.StandInsProcess;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Starting a conversation (StartNewChatActivity) and the conversation menus (infos, mute,
 * favourite, leave) against the push stand-in, signed in as Ada (Centrex 101); conversations of
 * their own with numbers no other test uses, so the seed conversations stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatMenusTest {

    private static final String ADA = ChatTests.ADA;

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void signIn() throws Exception {
        ChatTests.signInAsAda();
    }

    private static String send(String command) throws Exception {
        return PushAppHelper.getInstance().sendToServer(command).trim();
    }

    /** What the main screen does: the timeline and favourites feeds into the model. */
    private static void sync() throws Exception {
        ConversationHelper.getInstance().synchronizeTimeLineFeed(send("conversation gettimelinefeeds dev " + ADA));
        ConversationHelper.getInstance().synchronizeFavorites(send("contacts getfavorites dev " + ADA));
    }

    /** Ada's timeline line of a conversation, or null. */
    private static String line(String id) throws Exception {
        for (String line : send("conversation gettimelinefeeds dev " + ADA).split("\n")) {
            if (line.startsWith(id + "|")) return line;
        }
        return null;
    }

    /** The rows of a search result list as shown: "Send to …" or the contact's name. */
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(text(bind(list, i)));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static View bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row) {
        return row.findViewById(R.id.layoutSendTo).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.textSendTo)).getText().toString()
                : ((TextView) row.findViewById(R.id.search_contact_name)).getText().toString();
    }

    /** Types in the search field, taps the row (send-to or contact), returns the conversation opened. */
    private static String startWith(String typed, int row, int target, List<String> expectedRows) throws Exception {
        final StartNewChatActivity start = Robolectric.buildActivity(StartNewChatActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.contact_autocomplete)).setText(typed);
        final RecyclerView results = start.findViewById(R.id.searchListNewConv);
        waitFor(() -> rows(results).equals(expectedRows));
        bind(results, row).findViewById(target).performClick();
        waitFor(start::isFinishing);
        Intent chat = shadowOf(start).getNextStartedActivity();
        assertEquals(ChatDialogActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getStringExtra("ConversationID");
    }

    @Test
    public void startsAConversationWithAContactOrATypedNumber() throws Exception {
        // Bob's extension 102 is also in his cell number 15145559102: he is listed once.
        List<String> bob = new ArrayList<>();
        bob.add("Send to 102");
        bob.add("Bob Tremblay");
        assertEquals(send("conversation opendirectmessage dev " + ADA + " 102"), startWith("102", 1, R.id.RLConv, bob));

        List<String> number = new ArrayList<>();
        number.add("Send to 5145550177");
        String id = startWith("5145550177", 0, R.id.layoutSendTo, number);
        assertTrue(line(id).contains("|5145550177|DIRECT|"));
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
    }

    @Test
    public void mutesFavoritesAndLeavesAConversation() throws Exception {
        final String id = send("conversation opendirectmessage dev " + ADA + " 15145550188");
        sync();
        ChatDialogActivity chat = Robolectric.buildActivity(ChatDialogActivity.class, new Intent().putExtra("ConversationID", id)).setup().get();
        shadowOf(chat).clickMenuItem(R.id.action_chat_infos);
        assertEquals("15145550188", shadowOf(chat).getNextStartedActivity().getStringExtra("contactNumber"));

        shadowOf(chat).clickMenuItem(R.id.action_chat_mute);
        waitFor(() -> line(id).contains("|MUTED|"));
        sync();
        chat.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(chat).findItem(R.id.action_chat_unmute).isVisible());
        shadowOf(chat).clickMenuItem(R.id.action_chat_unmute);
        waitFor(() -> !line(id).contains("|MUTED|"));

        shadowOf(chat).clickMenuItem(R.id.action_chat_star);
        waitFor(() -> ConversationHelper.getInstance().getFavoriteEntryByNumber("15145550188") != null);
        assertTrue(send("contacts getfavorites dev " + ADA).contains("15145550188|"));
        shadowOf(chat).clickMenuItem(R.id.action_chat_star);
        waitFor(() -> ConversationHelper.getInstance().getFavoriteEntryByNumber("15145550188") == null);

        shadowOf(chat).clickMenuItem(R.id.action_chat_leave);
        assertTrue(chat.isFinishing());
        waitFor(() -> line(id) == null);
    }

    @Test
    public void mutesAndLeavesAGroup() throws Exception {
        final String id = send("channel create dev " + ADA + " 102");
        sync();
        ChatGroupDialogActivity group = Robolectric.buildActivity(ChatGroupDialogActivity.class, new Intent().putExtra("ConversationID", id)).setup().get();
        shadowOf(group).clickMenuItem(R.id.action_chat_mute);
        waitFor(() -> line(id).contains("|MUTED|"));
        shadowOf(group).clickMenuItem(R.id.action_chat_leave);
        assertTrue(group.isFinishing());
        waitFor(() -> line(id) == null);
        assertTrue(send("channel getproperties dev 102@7001 " + id).endsWith("members=15145550600,102"));
    }
}
