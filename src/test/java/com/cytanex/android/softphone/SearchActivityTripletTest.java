package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.softphone.search.ChatEntryModelData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Search: the conversations of the timeline whose name contains the typed text are listed; a
 * text nothing matches says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchActivityTripletTest {

    @After
    public void tearDown() {
        ConversationHelper.getInstance().clearCachedElements();
    }

    @Test
    public void typedTextListsTheMatchingConversations() {
        ConversationHelper.getInstance().synchronizeTimeLineFeed(
                "c1|Alice|5145550001|DIRECT|NO|NO|0|1000|x|x|5145550001|Alice|5145550001|TEXT|text=hello\n"
                + "c2|Team|c2|PUBLIC|NO|NO|0|2000|x|x|5145550002|Bob|5145550002|TEXT|text=hi");
        SearchActivityTriplet search = Robolectric.buildActivity(SearchActivityTriplet.class).setup().get();
        EditText field = search.findViewById(R.id.searchEditText);
        ListView list = search.findViewById(R.id.searchList);

        field.setText("alic");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof ChatEntryModelData);

        field.setText("nobody");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.textView_noresults).getVisibility());
    }
}
