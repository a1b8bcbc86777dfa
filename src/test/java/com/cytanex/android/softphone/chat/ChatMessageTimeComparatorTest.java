package com.cytanex.android.softphone.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTimeComparatorTest {

    /** Newest first; times given in seconds and in milliseconds sort on one scale. */
    @Test
    public void sortsNewestFirstWhateverTheTimeUnit() {
        ChatMessage inSeconds = new ChatMessage(1, "c", 1700000100L, "a");
        ChatMessage inMillis = new ChatMessage(2, "c", 1700000050000L, "b");
        ChatMessage callLog = new ChatMessage(1700000200L, "incoming_connected");
        List<ChatMessage> list = new ArrayList<>(Arrays.asList(inMillis, inSeconds, callLog));
        Collections.sort(list, new ChatMessageTimeComparator());
        assertEquals(Arrays.asList(callLog, inSeconds, inMillis), list);
    }
}
