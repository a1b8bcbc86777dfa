package com.cytanex.android.softphone.chat;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cytanex.R;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.softphone.ConversationInfosActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.stubs.StandInsProcess;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * A group conversation against the push stand-in, signed in as Ada (Centrex 101) whose company
 * directory holds Bob (102): created from the new conversation screen's group row, members picked
 * by typing their name in the recipients field, then, from the conversation's infos
 * (ConversationInfosActivity, which shows the channel's properties), renamed, a member removed
 * and added again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatGroupTest {

    private static final String ADA = ChatTests.ADA;

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void signIn() throws Exception {
        ChatTests.signInAsAda();
    }

    /** Types a name in the member picker's recipients field and taps the one contact it leaves. */
    private static NewChatGroupActivity type(Intent intent, String name) throws Exception {
        NewChatGroupActivity picker = Robolectric.buildActivity(NewChatGroupActivity.class, intent).setup().get();
        final ListView contacts = picker.findViewById(R.id.groupContactsList);
        // As typed: at the cursor, which ends after the text.
        ((EditText) picker.findViewById(R.id.groupDestinations)).append(name);
        waitFor(() -> contacts.getAdapter().getCount() == 1);
        contacts.getAdapter().getView(0, null, contacts).performClick();
        return picker;
    }

    /** Picks the contact so, then confirms. */
    private static NewChatGroupActivity pick(Intent intent, String name) throws Exception {
        NewChatGroupActivity picker = type(intent, name);
        shadowOf(picker).clickMenuItem(R.id.action_group_create);
        return picker;
    }

    private static boolean ticked(NewChatGroupActivity picker, String name) {
        ListView contacts = picker.findViewById(R.id.groupContactsList);
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if (name.equals(((ContactEntry) contacts.getAdapter().getItem(i)).getDisplayName())) {
                return ((CheckBox) contacts.getAdapter().getView(i, null, contacts).findViewById(R.id.contact_checkbox)).isChecked();
            }
        }
        return false;
    }

    private static String members(ConversationInfosActivity infos) {
        ListView list = infos.findViewById(R.id.conversationInfosMembers);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(list.getAdapter().getItem(i)).append(';');
        return b.toString();
    }

    @Test
    public void aRecipientTokenDeletedFromTheFieldUnticksItsContact() throws Exception {
        NewChatGroupActivity picker = type(new Intent().putExtra("currMembers", "CREATE"), "Bob");
        EditText field = picker.findViewById(R.id.groupDestinations);
        assertEquals("Bob Tremblay, ", field.getText().toString());
        assertTrue(ticked(picker, "Bob Tremblay"));
        field.getText().delete(field.length() - 1, field.length());
        assertEquals("", field.getText().toString());
        assertFalse(ticked(picker, "Bob Tremblay"));
    }

    @Test
    public void createsAGroupThenRenamesItRemovesAndAddsAMember() throws Exception {
        StartNewChatActivity start = Robolectric.buildActivity(StartNewChatActivity.class).setup().get();
        start.findViewById(R.id.layoutStartGroup).performClick();
        final NewChatGroupActivity picker = pick(shadowOf(start).getNextStartedActivityForResult().intent, "Bob");
        waitFor(picker::isFinishing);
        Intent opened = shadowOf(picker).getNextStartedActivity();
        assertEquals(ChatGroupDialogActivity.class.getName(), opened.getComponent().getClassName());
        String id = opened.getStringExtra("ConversationID");

        // No timeline has listed the new channel yet: the model holds it as a channel from its creation.
        ChatGroupDialogActivity group = Robolectric.buildActivity(ChatGroupDialogActivity.class, opened).setup().get();
        shadowOf(group).clickMenuItem(R.id.action_chat_infos);
        final ConversationInfosActivity infos = Robolectric.buildActivity(ConversationInfosActivity.class,
                shadowOf(group).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> members(infos).equals("Ada Lovelace;Bob Tremblay;"));

        final EditText name = infos.findViewById(R.id.conversationInfosName);
        name.setText("Launch crew");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> PushAppHelper.getInstance().sendToServer("channel getproperties dev " + ADA + " " + id).contains("name=Launch crew"));

        ListView list = infos.findViewById(R.id.conversationInfosMembers);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        waitFor(() -> members(infos).equals("Ada Lovelace;"));

        shadowOf(infos).clickMenuItem(R.id.action_group_add);
        Intent add = shadowOf(infos).getNextStartedActivityForResult().intent;
        final NewChatGroupActivity adder = pick(add, "Bob");
        waitFor(adder::isFinishing);
        shadowOf(infos).receiveResult(add, android.app.Activity.RESULT_OK, null);
        waitFor(() -> members(infos).equals("Ada Lovelace;Bob Tremblay;"));
        assertEquals("Launch crew", name.getText().toString());
    }
}
