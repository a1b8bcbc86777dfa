package com.cytanex.android.softphone.chat;

import static com.cytanex.Waits.opens;
import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.stubs.StandInsProcess;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Another app shares into this one: SplashActivity, with a stored login (Ada, Centrex 101), hands
 * a text to ShareWithConvActivity, where a conversation is picked, and a file shared through a
 * direct-share shortcut to ShareWithContactsActivity; the push stand-in gets both messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatShareTest {

    private static final String ADA = "101@7001";

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void storedLogin() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cytanex.firebaseinitprovider");
        PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
        PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
        LoginHelper.getInstance().getLoginInput().setUserID("101@15145550600");
        LoginHelper.getInstance().getLoginInput().setPassword("ada-pass");
        LoginHelper.getInstance().serializeLoginInput();
        assertTrue(LoginHelper.getInstance().sendLoginUCaaS());
        // A new process: LoginHelper is built again from the files it saved.
        Field instance = LoginHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void logout() {
        shadowOf(Looper.getMainLooper()).idle();
        LoginHelper.getInstance().logoutUser();
        PreferenceHelper.getInstance().clearPrefs();
        FirebaseApp.clearInstancesForTest();
    }

    private static String send(String command) throws Exception {
        return PushAppHelper.getInstance().sendToServer(command).trim();
    }

    @Test
    public void sharesAFileToAShortcutContactAndATextIntoAPickedConversation() throws Exception {
        final String channel = send("channel create dev 102@7001 101");
        send("channel setName dev 102@7001 " + channel + " Minutes " + channel);
        // The timeline the main screen left in its cache.
        PreferenceHelper.getInstance().setPref("vmid", ADA);
        ConversationHelper.getInstance().synchronizeTimeLineFeed(send("conversation gettimelinefeeds dev " + ADA));

        // A file first, to a contact with no conversation yet: no conversation folder exists.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "agenda.pdf");
        FileUtils.writeStringToFile(picked, "%PDF agenda", StandardCharsets.UTF_8);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picked)).putExtra("android.intent.extra.shortcut.ID", "15145550166")).setup();
        opens(ShareWithContactsActivity.class);
        final String id = opens(ChatDialogActivity.class).getIntent().getStringExtra("ConversationID");
        waitFor(() -> send("conversation gettimelinefeeds dev " + ADA).contains(id + "|15145550166|15145550166|DIRECT|"));
        assertTrue(send("conversation gettimelinefeeds dev " + ADA).contains("file0=agenda.pdf"));

        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Minutes attached")).setup();
        ShareWithConvActivity share = opens(ShareWithConvActivity.class);
        RecyclerView convs = share.findViewById(R.id.shareConvList);
        for (int i = 0; i < convs.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = convs.getAdapter().createViewHolder(convs, convs.getAdapter().getItemViewType(i));
            convs.getAdapter().bindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.share_conv_name)).getText().toString().equals("Minutes " + channel)) {
                holder.itemView.findViewById(R.id.RLConv).performClick();
            }
        }
        assertEquals(channel, opens(ChatGroupDialogActivity.class).getIntent().getStringExtra("ConversationID"));
        assertTrue(send("conversation gettimelinefeeds dev 102@7001").contains("text=Minutes attached"));
    }
}
