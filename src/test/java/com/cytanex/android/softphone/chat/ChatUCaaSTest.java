package com.cytanex.android.softphone.chat;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.ContactInfosActivity;
import com.cytanex.android.softphone.json.LoginInput;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.stubs.StandInsProcess;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A UCaaS text conversation (ChatUCaaSDialogActivity) on the push stand-in: Jane (extension
 * 1001) opens her line's conversation with Bob Roe (1002), reads it, answers, mutes it and opens
 * its infos; and a shared line's chat shows a teammate's answer in a team bubble.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatUCaaSTest {

    private static final String JANE = "1001@7003";

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void jane() throws Exception {
        ChatTests.signIn("jane.doe@northwind.example", "Jane#2026", JANE, "1001");
        LoginInput input = LoginHelper.getInstance().getLoginInput();
        RESTFulHelper.getInstance().setUcaasEnv(input.getLoginEnv());
        RESTFulHelper.getInstance().initUcaas(input, LoginHelper.getInstance().getLoginDatas());
        // What the main screen does: the lines of the user, the extension's line chosen.
        UCaaSHelper.getInstance().refreshUCaasContext();
        UCaaSHelper.getInstance().setCurrentPhoneNumberContext("1001");
    }

    @After
    public void logout() {
        UCaaSHelper.getInstance().clearUcaasContext();
        LoginHelper.getInstance().logoutUser();
        PreferenceHelper.getInstance().clearPrefs();
    }

    private static String send(String command) throws Exception {
        return PushAppHelper.getInstance().sendToServer(command).trim();
    }

    private static String text(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.singleMessage)).getText().toString();
    }

    @Test
    public void readsAnswersAndMutesALineConversation() throws Exception {
        final String id = send("ucaascontext create dev " + JANE + " 1001 1002");
        ConversationHelper.getInstance().synchronizeTimeLineFeed(send("ucaascontext gettimelinefeeds dev " + JANE + " 1001"));
        ConversationHelper.getInstance().openConversation(id);
        ChatUCaaSDialogActivity chat = Robolectric.buildActivity(ChatUCaaSDialogActivity.class, new Intent().putExtra("ConversationID", id)).setup().get();
        final ListView list = chat.findViewById(R.id.chatMessagesList);
        waitFor(() -> list.getAdapter().getCount() >= 1);
        assertEquals("Customer called for you", text(list, 0));

        ((EditText) chat.findViewById(R.id.chatMessageText)).setText("Calling them back");
        chat.findViewById(R.id.chatSendButton).performClick();
        waitFor(() -> send("ucaascontext gettimelinefeeds dev 1002@7003 1001").contains("text=Calling them back"));

        shadowOf(chat).clickMenuItem(R.id.action_chat_mute);
        waitFor(() -> send("ucaascontext gettimelinefeeds dev " + JANE + " 1001").contains(id + "|Bob Roe|1002|UCaaS_Personal|-|MUTED|"));
        shadowOf(chat).clickMenuItem(R.id.action_chat_unmute);
        waitFor(() -> !send("ucaascontext gettimelinefeeds dev " + JANE + " 1001").contains("|MUTED|"));

        shadowOf(chat).clickMenuItem(R.id.action_chat_infos);
        Intent infos = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactInfosActivity.class.getName(), infos.getComponent().getClassName());
        assertEquals("1002", infos.getStringExtra("contactNumber"));
    }

    @Test
    public void showsATeammatesAnswerInASharedLineChatUnderTheirName() throws Exception {
        // The Sales line's chat with a customer: the customer wrote, Bob answered as the line.
        ConversationHelper.getInstance().synchronizeTimeLineFeed("s7|Customer|15145550177|UCaaS_Shared||"
                + "|0|1700000000|a|b|c|Owner|15145550177|TEXT|text=hi");
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation/s7");
        long sec = System.currentTimeMillis() / 1000;
        FileUtils.writeStringToFile(new File(folder, (sec - 60) + "_15145550177_askit.txt"), "Open today?", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 60) + "_15145550177_askit.vm"), "type=text\nVM_CIDNUM=15145550177\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, sec + "_15145550300_reply.txt"), "Until 6 pm", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, sec + "_15145550300_reply.vm"), "type=text\nVM_CIDNUM=15145550300\n"
                + "UCaaS-Context-Number=15145550300\nUCaaS-Context-Name=Bob Roe\n", StandardCharsets.UTF_8);
        ConversationHelper.getInstance().openConversation("s7");
        ListView list = Robolectric.buildActivity(ChatUCaaSDialogActivity.class, new Intent().putExtra("ConversationID", "s7"))
                .setup().get().findViewById(R.id.chatMessagesList);

        assertEquals("Open today?", text(list, 0));
        assertEquals(null, list.getAdapter().getView(0, null, list).findViewById(R.id.teamMemberName));
        View team = list.getAdapter().getView(1, null, list);
        assertEquals("Until 6 pm", text(list, 1));
        assertEquals("Bob Roe", ((TextView) team.findViewById(R.id.teamMemberName)).getText().toString());
    }
}
