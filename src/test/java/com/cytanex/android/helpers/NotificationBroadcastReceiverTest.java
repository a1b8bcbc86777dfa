package com.cytanex.android.helpers;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.stubs.StandInsProcess;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The actions of the chat and missed-call notices through NotificationBroadcastReceiver: an
 * inline reply or message goes to the push stand-in as a message of the conversation, "Call"
 * opens Splash to dial. The user is the
 * residential seed user carol (box 15145550642@7002), whose conversation with ada is c3.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    private Notification notice;

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void adaWritesToCarol() {
        PreferenceHelper.getInstance().setPref("vmid", "15145550642@7002");
        PreferenceHelper.getInstance().setPref("mynumber", "15145550642");
        PushAppHelper.getInstance().pushAppServerHostname = "host-prod.example";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "notif-" + System.nanoTime());
        ChatMessage fromAda = new ChatMessage(1, "15145550600,101", System.currentTimeMillis(), null);
        fromAda.conversationID = "c3";
        fromAda.fromNumber = "15145550600,101";
        fromAda.fromName = "Ada";
        fromAda.message = "Dinner at 8?";
        fromAda.isFromPeer = true;
        NotificationHelper.getInstance().statusNewChatMessage(fromAda);
        notice = shadowOf(manager()).getNotification("c3".hashCode());
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void anInlineReplyIsSentThroughThePushServer() throws Exception {
        Notification.Action reply = notice.actions[1];
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        String text = "Yes, see you " + System.nanoTime();
        Bundle typed = new Bundle();
        typed.putCharSequence(NotificationHelper.KEY_REPLY, text);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);

        new NotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);

        assertSent(text);
        // The notice, updated with the reply, still calls Ada.
        waitFor(() -> shows(shadowOf(manager()).getNotification("c3".hashCode()), text));
        Intent call = shadowOf(shadowOf(manager()).getNotification("c3".hashCode()).actions[0].actionIntent).getSavedIntent();
        assertEquals("15145550600,101", call.getStringExtra(NotificationHelper.KEY_CALL));
    }

    private static boolean shows(Notification notice, String text) {
        for (NotificationCompat.MessagingStyle.Message m : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notice).getMessages()) {
            if (text.equals(String.valueOf(m.getText()))) return true;
        }
        return false;
    }

    /** The text reaches the push stand-in as the last message of carol's conversation c3. */
    private static void assertSent(String text) {
        waitFor(() -> PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds "
                + PhoneHelper.getInstance().getDeviceId() + " 15145550642@7002").contains("text=" + text));
    }

    @Test
    public void aMessageFromTheMissedCallNoticeIsSentAndClearsIt() throws Exception {
        ChatMessage call = new ChatMessage(2, "15145550600,101", System.currentTimeMillis(), null);
        call.conversationID = "c3";
        call.fromNumber = "15145550600,101";
        call.fromName = "Ada";
        call.callLogType = "missed";
        NotificationHelper.getInstance().statusNotifyMissedCall(call);
        Notification.Action message = shadowOf(manager()).getNotification("c3MC".hashCode()).actions[1];
        Intent intent = shadowOf(message.actionIntent).getSavedIntent();
        String text = "Sorry, call you later " + System.nanoTime();
        Bundle typed = new Bundle();
        typed.putCharSequence(NotificationHelper.KEY_MESSAGE, text);
        RemoteInput.addResultsToIntent(message.getRemoteInputs(), intent, typed);

        new NotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);

        assertSent(text);
        waitFor(() -> shadowOf(manager()).getNotification("c3MC".hashCode()) == null);
    }

    @Test
    public void callBackClearsTheNoticeAndDialsThroughSplash() {
        Intent intent = shadowOf(notice.actions[0].actionIntent).getSavedIntent();

        new NotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);

        assertNull(shadowOf(manager()).getNotification("c3".hashCode()));
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("tel:15145550600,101", splash.getDataString());
    }
}
