package com.cytanex.android.softphone.chat;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.stubs.StandInsProcess;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The conversation screen (ChatDialogActivity over AChatGroupDialogActivity) against the push
 * stand-in, signed in as Ada (101@7001) whose direct conversation with Bob is c1 in the seed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatConversationTest {

    private static final String ADA = "101@7001";
    private static final String BOB = "102@7001";

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void signIn() throws Exception {
        PreferenceHelper.getInstance().setPref("vmid", ADA);
        PreferenceHelper.getInstance().setPref("mynumber", "15145550600,101");
        // The timeline feed builds the conversation model, as the main screen does.
        ConversationHelper.getInstance().synchronizeTimeLineFeed(
                PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + ADA));
    }

    private static ChatDialogActivity open(String conversationID) throws Exception {
        ConversationHelper.getInstance().openConversation(conversationID);
        Intent intent = new Intent().putExtra("ConversationID", conversationID);
        ActivityController<ChatDialogActivity> controller = Robolectric.buildActivity(ChatDialogActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(ListView list, int position, String id) {
        View row = list.getAdapter().getView(position, null, list);
        TextView view = row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName()));
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String bobsTimeline() throws Exception {
        return PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + BOB);
    }

    @Test
    public void opensTheConversationWithItsMessagesOldestFirst() throws Exception {
        final ChatDialogActivity activity = open("c1");
        final ListView list = activity.findViewById(R.id.chatMessagesList);
        waitFor(() -> list.getAdapter().getCount() >= 2);

        assertEquals(LifeCycleHelper.getInstance().getLastChatDialogActivity(), activity);
        assertEquals("Meeting moved to 3 pm", text(list, 0, "singleMessage"));
        assertEquals("OK, thanks", text(list, 1, "singleMessage"));
        // Opened is read: the timeline counts none of c1's messages unread any more.
        String feed = PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + ADA);
        assertTrue(feed, feed.matches("(?s)(.*\\n)?c1\\|([^|\\n]*\\|){5}0\\|.*"));
    }

    @Test
    public void scrollingToTheTopBringsTheEarlierMessagesAbove() throws Exception {
        // Bob's phone sends 27 texts a minute apart to a new group: more than a device first gets.
        String channel = PushAppHelper.getInstance().sendToServer("channel create dev " + BOB + " 101").trim();
        File bobsPhone = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "bobsphone");
        long t0 = System.currentTimeMillis() / 1000 - 3600;
        PreferenceHelper.getInstance().setPref("vmid", BOB);
        for (int i = 1; i <= 27; i++) {
            String base = (t0 + 60 * i) + "_15145550600_" + ConversationHelper.getInstance().generateRandomCharString(5);
            FileUtils.writeStringToFile(new File(bobsPhone, base + ".txt"), "Note " + i, StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(bobsPhone, base + ".vm"), "type=text\nVM_CIDNUM=15145550600,102\n", StandardCharsets.UTF_8);
            assertTrue(PushAppHelper.getInstance().uploadNewMsgFromMe(channel, base, "bobsphone"));
        }
        PreferenceHelper.getInstance().setPref("vmid", ADA);
        ConversationHelper.getInstance().synchronizeTimeLineFeed(
                PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + ADA));
        ConversationHelper.getInstance().openConversation(channel);
        // A touch screen: the list opens at the newest message, and the user drags it to the top.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        final ListView list = Robolectric.buildActivity(ChatGroupDialogActivity.class,
                new Intent().putExtra("ConversationID", channel)).setup().get().findViewById(R.id.chatMessagesList);
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals("Note 3", text(list, 0, "singleMessage"));

        list.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> list.getAdapter().getCount() == 27);
        assertEquals("Note 1", text(list, 0, "singleMessage"));
        assertEquals("Note 2", text(list, 1, "singleMessage"));
        assertEquals("Note 3", text(list, 2, "singleMessage"));
    }

    @Test
    public void sendsATextThatThePeerReceives() throws Exception {
        final ChatDialogActivity activity = open("c1");
        ((EditText) activity.findViewById(R.id.chatMessageText)).setText("Lunch at noon?");
        activity.findViewById(R.id.chatSendButton).performClick();

        waitFor(() -> bobsTimeline().contains("text=Lunch at noon?"));
        final ListView list = activity.findViewById(R.id.chatMessagesList);
        waitFor(() -> "Lunch at noon?".equals(text(list, list.getAdapter().getCount() - 1, "singleMessage")));

        // A long text with accents, past the 2048 bytes the message file is read by, shows whole.
        StringBuilder notes = new StringBuilder("Résumé :");
        for (int i = 1; i <= 60; i++) {
            notes.append(" ").append(i).append(". Réunion à l'hôtel déplacée, café offert.");
        }
        ((EditText) activity.findViewById(R.id.chatMessageText)).setText(notes);
        activity.findViewById(R.id.chatSendButton).performClick();
        waitFor(() -> notes.toString().equals(text(list, list.getAdapter().getCount() - 1, "singleMessage")));
    }

    @Test
    public void recordsAVoiceMessageThatThePeerReceives() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatDialogActivity activity = open("c1");
        activity.findViewById(R.id.chatRecordButton).performClick();
        Field recorder = AChatGroupDialogActivity.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        // What the microphone leaves in the recorder's output file.
        FileUtils.writeStringToFile(new File(shadowOf((MediaRecorder) recorder.get(activity)).getOutputPath()), "m4a voice", StandardCharsets.UTF_8);
        activity.findViewById(R.id.chatRecordButton).performClick();

        waitFor(() -> bobsTimeline().matches("(?s)(.*\n)?c1\\|[^\n]*\\|AUDIO\\|.*"));
    }

    @Test
    public void sendsAnAttachmentUnderItsOwnName() throws Exception {
        File picked = new File(LifeCycleHelper.getInstance().getAppContext().getCacheDir(), "minutes-2026.pdf");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("%PDF minutes".getBytes(StandardCharsets.UTF_8));
        }
        File photo = new File(picked.getParentFile(), "whiteboard.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final ChatDialogActivity activity = open("c1");
        for (File file : new File[] {picked, photo}) {
            activity.findViewById(R.id.chatAttachButton).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }

        RecyclerView strip = activity.findViewById(R.id.chatAttachmentsList);
        assertEquals(2, strip.getAdapter().getItemCount());
        activity.findViewById(R.id.chatSendButton).performClick();

        waitFor(() -> bobsTimeline().contains("file0=minutes-2026.pdf") && bobsTimeline().contains("file0=whiteboard.png"));
        // Both files of the message are kept where Ada's own bubbles open them: <base>_files/<name>.
        File sent = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation/c1").listFiles((dir, name) -> name.endsWith("_files"))[0];
        assertEquals("%PDF minutes", FileUtils.readFileToString(new File(sent, "minutes-2026.pdf"), StandardCharsets.UTF_8));
        assertEquals(photo.length(), new File(sent, "whiteboard.png").length());
        // Ada's conversation shows the picture (its 40x30 preview) and the PDF's name, and so does Bob's.
        final ListView list = activity.findViewById(R.id.chatMessagesList);
        waitFor(() -> showsThePictureAndTheName(list, "minutes-2026.pdf"));
        PreferenceHelper.getInstance().setPref("vmid", BOB);
        PreferenceHelper.getInstance().setPref("mynumber", "15145550600,102");
        ConversationHelper.getInstance().synchronizeTimeLineFeed(bobsTimeline());
        final ListView bobs = open("c1").findViewById(R.id.chatMessagesList);
        waitFor(() -> showsThePictureAndTheName(bobs, "minutes-2026.pdf"));
    }

    /** Whether the list's rows on screen, at its end, show a 40 pixel wide picture and the file name. */
    private static boolean showsThePictureAndTheName(ListView list, String fileName) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> shown = new ArrayList<>();
        collect(list, shown);
        boolean picture = false, name = false;
        for (View view : shown) {
            Drawable drawable = view.getId() == R.id.imageFile ? ((ImageView) view).getDrawable() : null;
            picture |= drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 40;
            name |= view.getId() == R.id.fileName && ((TextView) view).getText().toString().equals(fileName);
        }
        return picture && name;
    }

    private static void collect(View view, List<View> shown) {
        if (!view.isShown()) {
            return;
        }
        shown.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    /** Writes a text message as ConversationHelper stores one: <sec>_<number>_<rand>.vm and .txt. */
    private static void storeMessage(String conversationID, long timeMsec, String text) throws Exception {
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation/" + conversationID);
        folder.mkdirs();
        String base = (timeMsec / 1000) + "_15145550642_" + text.replaceAll("[^a-z]", "").substring(0, 5);
        try (FileOutputStream out = new FileOutputStream(new File(folder, base + ".txt"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        File vm = new File(folder, base + ".vm");
        try (FileOutputStream out = new FileOutputStream(vm)) {
            out.write(("type=text\nVM_CIDNUMDEST=15145550600,101\nVM_CIDNUM=15145550642\n").getBytes(StandardCharsets.UTF_8));
        }
        // Stored out of order on purpose: the screen orders by message time, not by file.
        vm.setLastModified(System.currentTimeMillis() - timeMsec % 100000);
    }

    @Test
    public void ordersMessagesAndSeparatesGapsOverTenMinutesAndNewDays() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -3);
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        long t0 = day.getTimeInMillis();
        storeMessage("local1", t0 + 31 * 60000, "next day ten minutes on");
        storeMessage("local1", t0, "first words");
        storeMessage("local1", t0 + 21 * 60000, "eleven minutes later");
        storeMessage("local1", t0 + 10 * 60000, "ten minutes later");

        final ChatDialogActivity activity = open("local1");
        ListView list = activity.findViewById(R.id.chatMessagesList);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("first words", text(list, 0, "singleMessage"));
        assertEquals("ten minutes later", text(list, 1, "singleMessage"));
        assertEquals("eleven minutes later", text(list, 2, "singleMessage"));
        assertEquals("next day ten minutes on", text(list, 3, "singleMessage"));
        assertTrue(text(list, 0, "dateSeparator") != null);
        assertEquals(null, text(list, 1, "dateSeparator"));
        assertTrue(text(list, 2, "dateSeparator") != null);
        assertTrue(text(list, 3, "dateSeparator") != null);
        // A tap on a row shows or hides its details line.
        View row = list.getAdapter().getView(0, null, list);
        int details = row.findViewById(R.id.messageDetails).getVisibility();
        row.performClick();
        assertTrue(row.findViewById(R.id.messageDetails).getVisibility() != details);

        // A message fetched while the screen is open takes its place by its time: one dated before
        // the newest shown goes among them, a newer one is appended with its own separator decision.
        storeMessage("local1", t0 + 5 * 60000, "five minutes later");
        ConversationHelper.getInstance().newMessage("local1", (t0 + 5 * 60000) / 1000 + "_15145550642_fivem", false, false);
        activity.updateFromMessages(false, 1);
        assertEquals("five minutes later", text(list, 1, "singleMessage"));
        storeMessage("local1", t0 + 52 * 60000, "twenty minutes on");
        ConversationHelper.getInstance().newMessage("local1", (t0 + 52 * 60000) / 1000 + "_15145550642_twent", false, false);
        activity.updateFromMessages(false, 1);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("twenty minutes on", text(list, 5, "singleMessage"));
        assertTrue(text(list, 5, "dateSeparator") != null);
    }

    @Test
    public void showsACallLogAndAGroupNoticeAsTheirOwnRows() throws Exception {
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation/local2");
        long sec = System.currentTimeMillis() / 1000;
        FileUtils.writeStringToFile(new File(folder, (sec - 60) + "_15145550642_calla.vm"),
                "type=CALL\nCALL_TYPE=incoming_connected\nduration=125\nVM_CIDNUM=15145550642\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, sec + "_15145550642_notic.vm"),
                "channelinfo=addParticipant 15145550177\nVM_CIDNUM=15145550642\nVM_CIDNAME=Carol\n", StandardCharsets.UTF_8);

        ListView list = open("local2").findViewById(R.id.chatMessagesList);
        assertEquals("2m5s", text(list, 0, "lengthText"));
        assertTrue(text(list, 1, "chatNotificationText").matches("Carol .*15145550177.*"));
    }

    /** A row's bubble text and its details label (shown or not), as "bubble / label". */
    private static String bubble(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.singleMessage)).getText() + " / "
                + ((TextView) row.findViewById(R.id.messageDetails)).getText().toString().split(",")[0];
    }

    @Test
    public void labelsVoicemailsVoiceToTextAndFaxBubbles() throws Exception {
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation/local3");
        long sec = System.currentTimeMillis() / 1000;
        String from = "VM_CIDNUM=15145550642\n";
        FileUtils.writeStringToFile(new File(folder, (sec - 1800) + "_15145550642_vmold.vm"), "VM_REF=1\ntype=v2t\n" + from, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 1500) + "_15145550642_vmail.vm"), "VM_REF=2\nVM_DUR=12\n" + from, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 1500) + "_15145550642_vmail.wav"), "RIFF", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 1200) + "_15145550642_faxed.vm"), "FAX_PAGES=2\n" + from, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 1200) + "_15145550642_faxed.pdf"), "%PDF", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 300) + "_15145550642_vmtxt.vm"), "VM_REF=3\ntype=v2t\n" + from, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 300) + "_15145550642_vmtxt.txt"), "Call me back", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 120) + "_15145550642_vmnew.vm"), "VM_REF=4\ntype=v2t\n" + from, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 60) + "_15145550642_voice.vm"), "type=v2t\nduration=3\n" + from, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 60) + "_15145550642_voice.m4a"), "m4a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, (sec - 60) + "_15145550642_voice.txt"), "On my way", StandardCharsets.UTF_8);

        ListView list = open("local3").findViewById(R.id.chatMessagesList);
        // A transcription still missing after 10 minutes is given up; before, it is in progress.
        assertEquals("No transcription / Voicemail", bubble(list, 0));
        assertEquals("No transcription / Voice message", bubble(list, 1));
        assertEquals("Fax / Fax", bubble(list, 2));
        assertEquals("Call me back / Transcribed voicemail", bubble(list, 3));
        assertEquals("Transcription in progress… / Voicemail", bubble(list, 4));
        assertEquals("On my way / Voice message", bubble(list, 5));
    }

    @Test
    public void queuesAFailedTextAndResendsItOnceTheServerIsBack() throws Exception {
        PushAppHelper pushApp = PushAppHelper.getInstance();
        String host = pushApp.pushAppServerHostname;
        pushApp.pushAppServerHostname = "unreachable.example";
        try {
            ConversationHelper.getInstance().saveUploadNewMessage("c1", "Sent while offline", false);
        } finally {
            pushApp.pushAppServerHostname = host;
        }
        assertTrue(!bobsTimeline().contains("text=Sent while offline"));

        ConversationHelper.getInstance().resendFailedMessages();
        assertTrue(bobsTimeline().contains("text=Sent while offline"));
    }

    @Test
    public void dictatesIntoTheMessageFieldUntilTappedAgain() throws Exception {
        // The microphone hears five 100 ms blocks of a 440 Hz tone, then silence, at its own pace.
        final int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size / 2; i++) {
                    short v = (short) (reads[0] < 5 ? 8000 * Math.sin(2 * Math.PI * 440 * (reads[0] * size / 2 + i) / 16000) : 0);
                    data[offset + 2 * i] = (byte) v;
                    data[offset + 2 * i + 1] = (byte) (v >> 8);
                }
                reads[0]++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // read ends early
                }
                return size;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final ChatDialogActivity activity = open("c1");
        activity.findViewById(R.id.chatV2TButton).performClick();
        final EditText field = activity.findViewById(R.id.chatMessageText);
        waitFor(() -> "440hz 440hz 440hz 440hz 440hz".equals(field.getText().toString()));

        Field current = PushAppHelper.class.getDeclaredField("clientSocketSSL");
        current.setAccessible(true);
        Socket socket = (Socket) current.get(PushAppHelper.getInstance());
        activity.findViewById(R.id.chatV2TButton).performClick();
        assertTrue(socket.isClosed());
    }
}
