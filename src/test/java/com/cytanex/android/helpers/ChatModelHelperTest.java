package com.cytanex.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.softphone.chat.model.UIChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSSharedChat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatModelHelperTest {

    private static String line(String id, String number, String type, String muted) {
        return id + "|Name " + id + "|" + number + "|" + type + "||" + muted + "|2|1700000000|a|b|c|Owner|" + number + "|TEXT|text=hi";
    }

    @After
    public void clear() {
        ChatModelHelper.getInstance().clearModel();
    }

    /** The timeline feed decides which chat screen a conversation opens (NGMainTabActivity's instanceof chain). */
    @Test
    public void timelineFeedBuildsOneConversationPerTypeAndKeepsMarkersOnResync() {
        String feed = line("c1", "15145550001", "DIRECT", "MUTED") + "\n" + line("g1@x", "", "PRIVATE", "")
                + "\n" + line("u1", "15145550002", "UCaaS_Personal", "") + "\n" + line("s1", "15145550003", "UCaaS_Shared", "")
                + "\n" + line("r1", "", "RATING", "");
        ChatModelHelper.getInstance().initWithTimeLine(ConversationHelper.getInstance().parseTimeLineFeed(feed));

        AUIConversation direct = ChatModelHelper.getInstance().getAUIConversation("c1");
        assertTrue(direct instanceof UIChat);
        assertTrue(direct.isChatDirect() && direct.isMuted());
        assertEquals("15145550001", direct.getChatNumber());
        assertTrue(ChatModelHelper.getInstance().getAUIConversation("g1@x").isChannel());
        assertTrue(ChatModelHelper.getInstance().getAUIConversation("g1@x") instanceof UIChannel);
        assertTrue(ChatModelHelper.getInstance().getAUIConversation("u1") instanceof UIUCaaSChat);
        assertFalse(ChatModelHelper.getInstance().getAUIConversation("u1") instanceof UIChat);
        assertTrue(ChatModelHelper.getInstance().getAUIConversation("s1") instanceof UIUCaaSSharedChat);
        assertNull(ChatModelHelper.getInstance().getAUIConversation("r1"));

        ChatMessage newer = new ChatMessage(1, "c1", 1700000200L, "1700000200_15145550001_aaaaa");
        ChatMessage older = new ChatMessage(2, "c1", 1700000100L, "1700000100_15145550001_bbbbb");
        ChatModelHelper.getInstance().addNewMessage(true, newer);
        ChatModelHelper.getInstance().addNewMessage(true, older);
        assertSame(newer, direct.getLastDownloadedMessage().getChatMessage());
        assertSame(older, direct.getOldestMessage().getChatMessage());

        // A new timeline (unmuted now) updates the same conversation; the download markers stay.
        ChatModelHelper.getInstance().initWithTimeLine(ConversationHelper.getInstance().parseTimeLineFeed(line("c1", "15145550001", "DIRECT", "")));
        assertSame(direct, ChatModelHelper.getInstance().getAUIConversation("c1"));
        assertFalse(direct.isMuted());
        assertSame(newer, direct.getLastDownloadedMessage().getChatMessage());
    }
}
