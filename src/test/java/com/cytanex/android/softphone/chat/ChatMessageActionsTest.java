package com.cytanex.android.softphone.chat;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.stubs.StandInsProcess;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * What a user does with the messages of a group conversation of Ada and Bob (a new channel per
 * test, on the push stand-in): open a file Bob sent (downloaded first), play his voice message,
 * copy, share and delete a message of hers; and a residential user's copy in a direct conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatMessageActionsTest {

    private static final String ADA = "101@7001";
    private static final String BOB = "102@7001";
    private String mChannel;

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void signIn() throws Exception {
        // Each test has its own files directory: FileProvider must not keep the last test's roots.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        PreferenceHelper.getInstance().setPref("vmid", ADA);
        PreferenceHelper.getInstance().setPref("mynumber", "15145550600,101");
        mChannel = PushAppHelper.getInstance().sendToServer("channel create dev " + BOB + " 101").trim();
    }

    private static Context app() {
        return LifeCycleHelper.getInstance().getAppContext();
    }

    /** Bob's phone sends the files as one message: the app's own upload, signed in as Bob. */
    private void fromBob(String base, String... namesAndContents) throws Exception {
        File folder = new File(app().getFilesDir(), "bobsphone");
        for (int i = 0; i < namesAndContents.length; i += 2) {
            FileUtils.writeStringToFile(new File(folder, base + namesAndContents[i]), namesAndContents[i + 1], StandardCharsets.UTF_8);
        }
        PreferenceHelper.getInstance().setPref("vmid", BOB);
        try {
            assertTrue(PushAppHelper.getInstance().uploadNewMsgFromMe(mChannel, base, "bobsphone"));
        } finally {
            PreferenceHelper.getInstance().setPref("vmid", ADA);
            FileUtils.deleteDirectory(folder);
        }
    }

    private static String base() {
        return (System.currentTimeMillis() / 1000 - 60) + "_15145550600_" + ConversationHelper.getInstance().generateRandomCharString(5);
    }

    private ChatGroupDialogActivity open(final int messages) throws Exception {
        ConversationHelper.getInstance().synchronizeTimeLineFeed(
                PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + ADA));
        ConversationHelper.getInstance().openConversation(mChannel);
        final ChatGroupDialogActivity chat = Robolectric.buildActivity(ChatGroupDialogActivity.class,
                new Intent().putExtra("ConversationID", mChannel)).setup().get();
        final ListView list = chat.findViewById(R.id.chatMessagesList);
        waitFor(() -> list.getAdapter().getCount() == messages);
        return chat;
    }

    private static View row(AChatGroupDialogActivity chat, int position) {
        ListView list = chat.findViewById(R.id.chatMessagesList);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void opensAReceivedFileOnceDownloaded() throws Exception {
        String base = base();
        fromBob(base, ".vm", "file0=agenda.pdf\nfilesize0=11\nVM_CIDNUM=15145550600,102\n", ".file0", "%PDF agenda");
        ChatGroupDialogActivity chat = open(1);
        File file = new File(app().getFilesDir(), "conversation/" + mChannel + "/" + base + ".file0");

        row(chat, 0).performClick();
        assertEquals("%PDF agenda", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        row(chat, 0).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void showsAReceivedPictureByItsPreviewAndOpensItOnceDownloaded() throws Exception {
        String base = base();
        // The sender's app sends a small preview beside the picture.
        File preview = new File(app().getFilesDir(), "bobsphone/" + base + ".file0_preview");
        preview.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(preview)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        fromBob(base, ".vm", "file0=beach.png\nfilesize0=9\nVM_CIDNUM=15145550600,102\n", ".file0", "PNG beach");
        ChatGroupDialogActivity chat = open(1);
        ImageView picture = row(chat, 0).findViewById(R.id.imageFile);
        assertEquals(8, picture.getDrawable().getIntrinsicWidth());

        picture.performClick();
        File file = new File(app().getFilesDir(), "conversation/" + mChannel + "/" + base + ".file0");
        assertEquals("PNG beach", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        row(chat, 0).findViewById(R.id.imageFile).performClick();
        assertEquals("image/png", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
    }

    /** Robolectric's player is told the length of the conversation's audio file, as a real one reads it. */
    private void lasts(String name, int ms) {
        File audio = new File(app().getFilesDir(), "conversation/" + mChannel + "/" + name);
        Uri uri = FileProvider.getUriForFile(app(), app().getPackageName() + ".fileprovider", audio);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private static PlayerAdapter player(ChatGroupDialogActivity chat) {
        return ((ChatDialogArrayAdapter) ((ListView) chat.findViewById(R.id.chatMessagesList)).getAdapter()).getCurrentPlayerAdapter();
    }

    @Test
    public void playsAReceivedVoiceMessage() throws Exception {
        String base = base();
        fromBob(base, ".vm", "type=v2t\nduration=3\nVM_CIDNUM=15145550600,102\n", ".m4a", "m4a voice");
        ChatGroupDialogActivity chat = open(1);
        lasts(base + ".m4a", 3000);

        row(chat, 0).findViewById(R.id.playButton).performClick();
        PlayerAdapter player = player(chat);
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void playsAndPausesAnAudioAttachmentOnABubbleTap() throws Exception {
        String base = base();
        fromBob(base, ".vm", "file0=note.mp3\nfilesize0=9\nVM_CIDNUM=15145550600,102\n", ".file0", "mp3 voice");
        ChatGroupDialogActivity chat = open(1);
        lasts(base + "_files/note.mp3", 2000);

        View bubble = row(chat, 0).findViewById(R.id.aroundMessageContainerFile);
        bubble.performClick();
        PlayerAdapter player = player(chat);
        assertTrue(player.isPlaying());
        bubble.performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void playingAVoiceMessageOfHersPausesBobs() throws Exception {
        String base = base();
        fromBob(base, ".vm", "type=v2t\nduration=3\nVM_CIDNUM=15145550600,102\n", ".m4a", "m4a voice");
        final ChatGroupDialogActivity chat = open(1);
        lasts(base + ".m4a", 3000);
        // Ada records a voice message of her own: a tap starts the recorder, the next sends it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.chatRecordButton).performClick();
        Field recorder = AChatGroupDialogActivity.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        File voice = new File(shadowOf((MediaRecorder) recorder.get(chat)).getOutputPath());
        FileUtils.writeStringToFile(voice, "m4a mine", StandardCharsets.UTF_8);
        chat.findViewById(R.id.chatRecordButton).performClick();
        final ListView list = chat.findViewById(R.id.chatMessagesList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        lasts(voice.getName(), 2000);

        row(chat, 0).findViewById(R.id.playButton).performClick();
        PlayerAdapter bobs = player(chat);
        assertTrue(bobs.isPlaying());
        row(chat, 1).findViewById(R.id.playButton).performClick();
        assertTrue(player(chat) != bobs && player(chat).isPlaying());
        assertFalse(bobs.isPlaying());
    }

    /** Long-presses the message text, then picks the context menu's item. */
    private static void pick(AChatGroupDialogActivity chat, View row, int item) throws Exception {
        row.findViewById(R.id.singleMessage).performLongClick();
        choose(chat, item);
    }

    private static void choose(AChatGroupDialogActivity chat, int item) throws Exception {
        Field field = ChatDialogArrayAdapter.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(((ListView) chat.findViewById(R.id.chatMessagesList)).getAdapter());
        assertTrue(mode.getMenu().findItem(item).isVisible());
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(item), 0);
    }

    @Test
    public void copiesSharesAndDeletesAMessage() throws Exception {
        final ChatGroupDialogActivity chat = open(0);
        ((EditText) chat.findViewById(R.id.chatMessageText)).setText("See you at noon");
        chat.findViewById(R.id.chatSendButton).performClick();
        final ListView list = chat.findViewById(R.id.chatMessagesList);
        waitFor(() -> list.getAdapter().getCount() == 1);

        pick(chat, row(chat, 0), R.id.copy_message);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("See you at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(chat, row(chat, 0), R.id.share_content);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("See you at noon", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        pick(chat, row(chat, 0), R.id.delete_message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        for (String line : PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + BOB).split("\n")) {
            if (line.startsWith(mChannel + "|")) assertTrue(line, line.contains("|DELETED|"));
        }
    }

    @Test
    public void sharesTheSelectedOfTwoAttachments() throws Exception {
        String base = base();
        fromBob(base, ".vm", "file0=agenda.pdf\nfilesize0=11\nfile1=minutes.txt\nfilesize1=7\nVM_CIDNUM=15145550600,102\n",
                ".file0", "%PDF agenda", ".file1", "minutes");
        ChatGroupDialogActivity chat = open(1);
        // The row's long press selects its last file, the second, and downloads it.
        row(chat, 0).performLongClick();
        choose(chat, R.id.share_content);

        Intent send = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("minutes.txt", shared.getLastPathSegment());
        assertEquals("minutes", FileUtils.readFileToString(new File(app().getFilesDir(), "conversation/" + mChannel + "/minutes.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void aResidentialUserCopiesAMessageOfHers() throws Exception {
        // Carol (residential: no Centrex company) in her direct conversation with Ada, c3.
        RESTFulHelper.getInstance().init("15145550642", "carol-pass");
        PreferenceHelper.getInstance().setPref("vmid", "15145550642@7002");
        PreferenceHelper.getInstance().setPref("mynumber", "15145550642");
        ConversationHelper.getInstance().synchronizeTimeLineFeed(
                PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev 15145550642@7002"));
        ConversationHelper.getInstance().openConversation("c3");
        ChatDialogActivity chat = Robolectric.buildActivity(ChatDialogActivity.class, new Intent().putExtra("ConversationID", "c3")).setup().get();
        final String text = "Hello from Carol " + System.nanoTime();
        ((EditText) chat.findViewById(R.id.chatMessageText)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
        final ListView list = chat.findViewById(R.id.chatMessagesList);
        waitFor(() -> list.getAdapter().getCount() > 0
                && text.equals(((TextView) row(chat, list.getAdapter().getCount() - 1).findViewById(R.id.singleMessage)).getText().toString()));

        pick(chat, row(chat, list.getAdapter().getCount() - 1), R.id.copy_message);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
