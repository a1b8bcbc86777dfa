package com.cytanex.android.services;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.AboutActivity;
import com.cytanex.android.softphone.FavoriteContactsActivity;
import com.cytanex.android.softphone.NGMainTabActivity;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.TimeLineActivity;
import com.cytanex.android.softphone.TimeLineEntity;
import com.cytanex.android.softphone.contacts.FavoriteEntry;
import com.cytanex.stubs.StandInsProcess;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * Firebase data messages handed to FCMIDListenerService as Firebase would, checked by the notices
 * posted and the state they change; the main screen's refresh on sync, conversations, contacts and
 * user pushes; the trial-limit dialog on the shown screen; the FCM token and the login's
 * registration reaching the push stand-in. The user is the residential seed user carol (box 15145550642@7002); ada
 * (15145550600,101) writes to her.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMIDListenerServiceTest {

    private static final String ADA = "from=15145550600,101\nfromName=Ada\n";

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void carol() {
        PreferenceHelper.getInstance().setPref("vmid", "15145550642@7002");
        PreferenceHelper.getInstance().setPref("mynumber", "15145550642");
        PushAppHelper.getInstance().pushAppServerHostname = "host-prod.example";
        LifeCycleHelper.getInstance().setLaunchedForCall(false);
        device("push-" + System.nanoTime());
    }

    @After
    public void reset() {
        FirebaseApp.clearInstancesForTest();
        LifeCycleHelper.getInstance().setLaunchedForCall(false);
        LifeCycleHelper.getInstance().stopWakeLock();
        RESTFulHelper.getInstance().setLogedIn(false);
    }

    private static void device(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static void push(String command) {
        RemoteMessage msg = new RemoteMessage.Builder("x").setData(Collections.singletonMap("msg", command)).build();
        Robolectric.setupService(FCMIDListenerService.class).onMessageReceived(msg);
    }

    private static Notification notice(String id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id.hashCode());
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void conversationAndChannelPushesPostTheirNotices() {
        push("CONVERSATION c3\n" + ADA + "text=Dinner at 8?");
        Notification chat = notice("c3");
        assertEquals(NotificationHelper.ID_CHANNEL_MESSAGES, chat.getChannelId());
        assertEquals("Ada", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner at 8?", text(chat));
        // A tap opens the conversation through Splash; Call and an inline Reply are offered.
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("bbtel:gotoChatNumberc3", tap.getDataString());
        assertEquals(NotificationHelper.KEY_REPLY, chat.actions[1].getRemoteInputs()[0].getResultKey());

        push("CONVERSATION c3\n" + ADA + "CALL_TYPE=missed");
        Notification missed = notice("c3MC");
        assertEquals(NotificationHelper.ID_CHANNEL_MISSED_CALLS, missed.getChannelId());
        assertEquals(NotificationHelper.CATEGORY_CALLS, missed.getGroup());
        assertEquals("Ada", text(missed));

        push("CONVERSATION c5\n" + ADA + "voicemail\nCALL_TYPE=voicemail");
        assertEquals("Voicemail", text(notice("c5")));

        push("channel c2 newmsg\nfrom=15145550600,102\ntext=Team lunch");
        Notification group = notice("c2");
        assertEquals("Team lunch", text(group));
        assertTrue(group.extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION));

        // Carol among the members added to a channel: told she was added.
        push("channel c4 addParticipant 15145550600,101 15145550642&15145550600,101 Weekend plans");
        assertEquals("You were added to Weekend plans", text(notice("c4")));
        // And among those removed: told she was removed.
        push("channel c4 removeParticipant 15145550600,101 15145550642 Weekend plans");
        assertEquals("You were removed from Weekend plans", notice("c4").extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        // A voicemail's transcription joins the conversation's notice.
        push("CONVERSATION c3 transcription\n" + ADA + "text=call me back\nfilename=1797000001_15145550600_vm.mp3");
        assertEquals("Transcription:call me back", text(notice("c3")));

        push("CONVERSATION c7\n" + ADA + "text=shh\nmuted");
        assertNull(notice("c7"));

        push("CONVERSATION c8\n" + ADA + "text=oops\nmsgfile=1797000000_15145550600_ab");
        assertEquals("oops", text(notice("c8")));
        push("MessageDeleted c8 1797000000_15145550600_ab");
        assertNull(notice("c8"));
    }

    @Test
    public void callPushesWakeTheAppOnlyForAWaitingCall() {
        // The push server has no call waiting for this device: the push is ignored.
        push("Incoming call 5145550611");
        assertFalse(LifeCycleHelper.getInstance().isLaunchedForCall());
        // No answer from the push server counts as a call waiting, unless the user blocks calls.
        PushAppHelper.getInstance().pushAppServerHostname = "127.0.20.1";
        PreferenceHelper.getInstance().setPref("APBlockIncomingCalls", true);
        push("Incoming call 5145550611");
        assertFalse(LifeCycleHelper.getInstance().isLaunchedForCall());
        PreferenceHelper.getInstance().setPref("APBlockIncomingCalls", false);
        push("Incoming call 5145550611");
        assertTrue(LifeCycleHelper.getInstance().isLaunchedForCall());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Click-to-call with SIP not registered: Splash is started to dial the number.
        push("call 5145550611");
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("tel:5145550611", splash.getDataString());
        assertEquals("5145550611", LifeCycleHelper.getInstance().getIntentCallNumber());
    }

    @Test
    public void trialLimitPushUpdatesTheLimitsAndOffersSupportOnTheShownScreen() {
        RESTFulHelper.getInstance().setLogedIn(true);
        Robolectric.buildActivity(AboutActivity.class).setup();
        push("trialLimitReached");
        push("trialLimitReached\nlimitReachedCall=true\nlimitReachedSMS=false");
        assertTrue(LoginHelper.getInstance().getLoginDatas().isLimitReachedCall());
        assertTrue(LoginHelper.getInstance().getLoginDatas().isTrialLimitReached());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have reached your free trial limit. Please contact support.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://support.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The same limits again: no second dialog.
        ShadowAlertDialog.reset();
        push("trialLimitReached\nlimitReachedCall=true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        push("trialLimitReached\nlimitReachedCall=false");
        assertFalse(LoginHelper.getInstance().getLoginDatas().isTrialLimitReached());
    }

    @Test
    public void theLoginAndANewTokenRegisterTheDeviceWithThePushServer() throws Exception {
        // At start the host creates Firebase's provider, which sets FirebaseApp up from the app's strings.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cytanex.firebaseinitprovider");
        assertEquals("cytanex-push-example", FirebaseApp.getInstance().getOptions().getProjectId());
        String dev = "push-reg-" + System.nanoTime();
        device(dev);
        SIPHelper sip = SIPHelper.getInstance();
        sip.setUsername("15145550642");
        sip.setAuthusername("15145550642");
        sip.setSipPassword("sip-642");
        sip.setSipDomain("pushapp.sbc.example");

        // No Firebase server here: no token yet, the device is registered all the same.
        sip.registerPushApp();
        assertEquals("OK", PushAppHelper.getInstance().sendToServer("removeCallNotification " + dev).trim());

        Robolectric.setupService(FCMIDListenerService.class).onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PreferenceHelper.getInstance().getStringPreference("registration_id", null));
        assertEquals("OK", PushAppHelper.getInstance().sendToServer("removeCallNotification " + dev).trim());
    }

    private static <T extends Fragment> ListAdapter list(NGMainTabActivity main, Class<T> type, int id) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return ((ListView) fragment.getView().findViewById(id)).getAdapter();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static boolean shows(ListAdapter adapter, String id) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof TimeLineEntity ? id.equals(((TimeLineEntity) item).getConversationID())
                    : item instanceof FavoriteEntry && id.equals(((FavoriteEntry) item).getPhoneNumber())) return true;
        }
        return false;
    }

    @Test
    public void syncPushesRefreshTheMainScreen() throws Exception {
        RESTFulHelper.getInstance().setLogedIn(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<NGMainTabActivity> screen = Robolectric.buildActivity(NGMainTabActivity.class).setup();
        NGMainTabActivity main = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        PushAppHelper server = PushAppHelper.getInstance();
        String me = PhoneHelper.getInstance().getDeviceId() + " 15145550642@7002 ";
        String number = "1514" + (System.nanoTime() % 10000000);
        // On another of her devices Carol starts a conversation and adds a favourite.
        String conv = server.sendToServer("conversation opendirectmessage " + me + number).trim();
        server.sendToServer("contacts setfavorite " + me + number + "|Zed");
        try {
            assertFalse(shows(list(main, TimeLineActivity.class, android.R.id.list), conv));
            push("sync timelinefeeds");
            waitFor(() -> shows(list(main, TimeLineActivity.class, android.R.id.list), conv));
            assertFalse(shows(list(main, FavoriteContactsActivity.class, R.id.favoritesList), number));
            push("sync contact favorites");
            waitFor(() -> shows(list(main, FavoriteContactsActivity.class, R.id.favoritesList), number));

            server.sendToServer("conversation hide " + me + conv + " true");
            push("sync menu");
            waitFor(() -> !shows(list(main, TimeLineActivity.class, android.R.id.list), conv));
            server.sendToServer("conversation hide " + me + conv + " false");
            push("conversations props");
            waitFor(() -> shows(list(main, TimeLineActivity.class, android.R.id.list), conv));

            // Carol's own properties changed: her card shows her new initials, then her picture.
            LoginHelper.getInstance().getLoginDatas().setFirstName("Carol");
            LoginHelper.getInstance().getLoginDatas().setLastName("Ng");
            push("contacts props 15145550642");
            waitFor(() -> "CN".equals(((TextView) main.findViewById(R.id.contactExtension)).getText().toString()));
            try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), "user.png"))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            push("user pic 15145550642");
            waitFor(() -> main.findViewById(R.id.contactExtension).getVisibility() == View.GONE);
        } finally {
            server.sendToServer("contacts removefavorite " + me + number);
            server.sendToServer("conversation hide " + me + conv + " true");
            new File(main.getFilesDir(), "user.png").delete();
            screen.pause().stop().destroy();
        }
    }
}
