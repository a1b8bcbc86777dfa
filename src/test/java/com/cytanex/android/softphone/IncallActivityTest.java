package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cytanex.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.NotificationBroadcastReceiver;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.services.CallStatesForeGroundService;
import com.cytanex.android.services.FCMIDListenerService;
import com.cytanex.android.services.OnGoingCallForeGroundService;
import com.cytanex.android.services.VoIPActionsReceiver;
import com.cytanex.android.services.stats.ACallEvent;
import com.cytanex.android.services.stats.IncallStatsEvent;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.sip.SecondPhone;
import com.cytanex.sip.SipClientUDP;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * The call screen and the call notices as the program drives them: a number dialled on the dial
 * pad goes through PhoneHelper and SIPHelper to the SIP stand-in, which rings another phone (a
 * second SIP stack, account 1002); the screen follows the call's states and its buttons reach
 * SIPHelper, its dial pad's digits reach that phone as RTP telephone events, a Bluetooth
 * push-to-talk key hangs up; the ended call is on the app's timeline. A call from that phone is
 * answered on the screen, or from the notices' actions; a call from a colleague while the app is
 * in the background is announced by a push and reaches the app once it has registered.
 * SIPHelper keeps the first login's account for the process: the app's account is whatever it has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IncallActivityTest {

    /** The other phone: account 1002, answers every call (unless a test says otherwise). */
    private static SecondPhone sPeer;

    private ActivityController<IncallActivity> mScreen;

    @BeforeClass
    public static void servers() throws Exception {
        sPeer = new SecondPhone("15145550200x1002", "sip-1002");
    }

    @AfterClass
    public static void stopPeer() {
        sPeer.sip.reset();
    }

    @Before
    public void loggedIn() {
        // The SIP account of Ada (101).
        SecondPhone.signIn("15145550600x101", "sip-101", "101@7001");
    }

    @After
    public void hangUp() {
        sPeer.onInvite = null;
        SIPHelper.getInstance().hangupCall();
        waitFor(() -> !SIPHelper.getInstance().isStateInCall() && sPeer.status == SipClientUDP.SipCallStatus.WAITING_FOR_CALL);
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
    }

    private View view(String id) {
        IncallActivity a = mScreen.get();
        return a.findViewById(a.getID("id", id));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Dials on the dial pad; PhoneHelper opens the call screen (from the dial pad) at once. */
    private void callFromDialPad(String number) {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall());
        PhoneActivity dialPad = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ((EditText) dialPad.findViewById(R.id.phone_dialinfo_text)).setText(number);
        dialPad.findViewById(R.id.callButton).performClick();
        Intent started = shadowOf(dialPad).getNextStartedActivity();
        assertEquals(IncallActivity.class.getName(), started.getComponent().getClassName());
        mScreen = Robolectric.buildActivity(IncallActivity.class, started).setup();
    }

    /** The other phone calls the app; returns the ringing line once SIPHelper has taken the call in. */
    private static int ringFromPeer() throws Exception {
        sPeer.sip.call(SIPHelper.getInstance().getUsername(), false);
        return waitForRinging();
    }

    private static int waitForRinging() {
        waitFor(() -> {
            int line = SIPHelper.getInstance().getIncomingLineNo();
            ACallEvent event = line == -1 ? null : SIPHelper.getInstance().getCallEventByLine(line);
            return event instanceof IncallStatsEvent && !event.mConnected;
        });
        return SIPHelper.getInstance().getIncomingLineNo();
    }

    /** The next service the app started with this action. */
    private static Intent nextService(String action) {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (i != null && !action.equals(i.getAction()));
        assertNotNull(action, i);
        return i;
    }

    @Test
    public void dialledCallShowsItsStatesAndHangsUp() throws Exception {
        callFromDialPad("1002");
        waitFor(() -> "In call".equals(text("incall_state")));
        assertEquals(SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getLineActivated()), text("incall_name"));
        // The audio engine starts slowly under Robolectric (about 1 s).
        Thread.sleep(3000);

        view("incall_hangup").performClick();
        waitFor(() -> sPeer.status == SipClientUDP.SipCallStatus.WAITING_FOR_CALL);
        assertTrue(mScreen.get().isFinishing());
        assertFalse(SIPHelper.getInstance().isStateInCall());
        // The app's BYE: RTP went both ways while the call was up.
        String rtp = sPeer.last.getSipMessage().findLine("X-RTP-Stats");
        assertTrue(rtp, rtp.matches("sent=[1-9]\\d*;received=[1-9]\\d*"));
    }

    @Test
    public void anEndedCallIsOnTheTimeline() throws Exception {
        callFromDialPad("1002");
        waitFor(() -> "In call".equals(text("incall_state")));
        view("incall_hangup").performClick();
        waitFor(() -> sPeer.status == SipClientUDP.SipCallStatus.WAITING_FOR_CALL);

        // The main screen's timeline load (under the box the login stored): Ada's conversation
        // with 1002 ends on her outgoing call.
        PreferenceHelper.getInstance().setPref("vmid", "101@7001");
        ConversationHelper.getInstance().synchronizeTimeLineFeed(ConversationHelper.getInstance().getTimeLineFeed());
        TimeLineEntity entry = ConversationHelper.getInstance().getTimeLineEntities().stream()
                .filter(e -> "1002".equals(e.getConversationNumber())).findFirst().get();
        assertEquals(TimeLineEntity.EDataType.CALL, entry.getEDataType());
        assertTrue(entry.getDataDesc(), entry.getDataDesc().matches("CALL_TYPE=outgoing_connected~duration=\\d+"));
    }

    @Test
    public void aBluetoothPttKeyHangsUp() throws Exception {
        // A paired push-to-talk accessory, the headset connected: the call screen reads its keys.
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(true);
        bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        bluetooth.setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        callFromDialPad("1002");
        waitFor(() -> "In call".equals(text("incall_state")));

        // The key's report: its sixth byte is 80.
        BluetoothSocket ptt = ReflectionHelpers.getField(ReflectionHelpers.getField(mScreen.get(), "mBluetoothPtt"), "socket");
        shadowOf(ptt).getInputStreamFeeder().write(new byte[] {0, 0, 0, 0, 0, 80});
        waitFor(() -> sPeer.status == SipClientUDP.SipCallStatus.WAITING_FOR_CALL);
        assertTrue(mScreen.get().isFinishing());
    }

    @Test
    public void aCallAnnouncedByPushReachesTheAppOnceItRegisters() throws Exception {
        // The app as its start left it: signed in with the stored login, its phone registered for
        // pushes, the company directory loaded.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.cytanex.firebaseinitprovider");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "calls-push");
        LoginHelper.getInstance().getLoginInput().setUserID("ada@acme.example");
        LoginHelper.getInstance().getLoginInput().setPassword("ada-pass");
        assertNotEquals(LoginHelper.ELoginState.NOT_LOGGED_IN, LoginHelper.getInstance().loginSplash());
        SIPHelper.getInstance().registerPushApp();
        waitFor(() -> RESTFulHelper.getInstance().getCompanyContactByID("x102") != null);
        // In the background SIP unregisters: a call from Bob (a colleague, 102) waits at the SIP
        // stand-in, ringing for him.
        LifeCycleHelper.getInstance().setAppBackgroundState(true);
        waitFor(() -> !SIPHelper.getInstance().isReadyToCall());
        SecondPhone bob = new SecondPhone("15145550600x102", "sip-102");
        try {
            waitFor(() -> bob.sip.isRegistered());
            bob.sip.call("101", false);
            waitFor(() -> bob.status == SipClientUDP.SipCallStatus.MAKE_IN_PROGRESS);

            // Firebase hands the push server's data message to the app's messaging service.
            RemoteMessage push = new RemoteMessage.Builder("x").setData(Collections.singletonMap("msg", "Incoming call 102")).build();
            Robolectric.setupService(FCMIDListenerService.class).onMessageReceived(push);
            int line = waitForRinging();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(IncallActivity.class.getName(), started.getComponent().getClassName());
            mScreen = Robolectric.buildActivity(IncallActivity.class, started).setup();
            // A colleague is shown by name, and the call counts as a company call.
            assertEquals("Bob Tremblay", text("incall_name"));
            assertEquals("102", SIPHelper.getInstance().getPeerNumber(line));
            assertTrue(SIPHelper.getInstance().getCallEventByLine(line).getStatsCommand().contains(" Centrex "));

            view("incall_answer").performClick();
            waitFor(() -> "In call".equals(text("incall_state")) && bob.status == SipClientUDP.SipCallStatus.MAKE_CONNECTED);
        } finally {
            for (int l : bob.sip.getLinesInCall()) bob.sip.bye(l);
            bob.sip.reset();
            FirebaseApp.clearInstancesForTest();
        }
    }

    @Test
    public void holdAndMuteReachTheCall() {
        callFromDialPad("1002");
        waitFor(() -> "In call".equals(text("incall_state")));

        view("incall_hold").performClick();
        assertTrue(SIPHelper.getInstance().isActivatedLineOnHold());
        assertEquals("On hold", text("incall_state"));
        view("incall_hold").performClick();
        assertFalse(SIPHelper.getInstance().isActivatedLineOnHold());

        view("incall_mute").performClick();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(view("incall_mute").isSelected());

        // The audio button: the speaker on and off, or, with a Bluetooth headset, a pick of the
        // outputs (AudioOutputAdapter).
        view("incall_speaker").performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(view("incall_speaker").isSelected());
        ShadowBluetoothAdapter headset = shadowOf(BluetoothAdapter.getDefaultAdapter());
        headset.setEnabled(true);
        headset.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        view("incall_speaker").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void declinedCallShowsWhyThenCloses() {
        final CountDownLatch decline = new CountDownLatch(1);
        sPeer.onInvite = invite -> {
            decline.await();
            sPeer.sip.bye(invite.getLineNo());
        };
        callFromDialPad("1002");
        waitFor(() -> sPeer.status == SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED);
        assertEquals("Calling…", text("incall_state"));
        decline.countDown();
        waitFor(() -> text("incall_state").contains("Decline"));
        assertFalse(mScreen.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(mScreen.get().isFinishing());
    }

    @Test
    public void incomingCallIsAnsweredOnTheScreen() throws Exception {
        int line = ringFromPeer();
        // SIPHelper opens the screen from the application context.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncallActivity.class.getName(), started.getComponent().getClassName());
        mScreen = Robolectric.buildActivity(IncallActivity.class, started).setup();
        assertEquals("Incoming call", text("incall_state"));
        assertEquals(View.GONE, view("incall_hangup").getVisibility());

        view("incall_answer").performClick();
        waitFor(() -> "In call".equals(text("incall_state")) && sPeer.status == SipClientUDP.SipCallStatus.MAKE_CONNECTED);
        assertEquals(View.VISIBLE, view("incall_hangup").getVisibility());
        assertTrue(SIPHelper.getInstance().getCallEventByLine(line).getStatsCommand().contains("CallView"));
    }

    @Test
    public void notificationActionsAnswerAndHangUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int line = ringFromPeer();

        // "Answer" on the ringing notice: its broadcast, handed on to the call services.
        new VoIPActionsReceiver().onReceive(app, new Intent(app.getPackageName() + ".ANSWER_CALL"));
        Robolectric.buildService(CallStatesForeGroundService.class, nextService(app.getPackageName() + ".ANSWER_CALL")).create().startCommand(0, 1);
        Robolectric.buildService(OnGoingCallForeGroundService.class, nextService(app.getPackageName() + ".ANSWER_CALL")).create().startCommand(0, 1);
        waitFor(() -> SIPHelper.getInstance().isStateInConnectedCall());
        assertTrue(SIPHelper.getInstance().getCallEventByLine(line).getStatsCommand().contains("Notification"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(nm).getNotification(8);
        assertEquals("In call: ", ongoing.extras.getString(Notification.EXTRA_TITLE));

        // "Hang up" on the ongoing notice.
        new VoIPActionsReceiver().onReceive(app, new Intent(app.getPackageName() + ".DECLINE_CALL"));
        Robolectric.buildService(CallStatesForeGroundService.class, nextService(app.getPackageName() + ".DECLINE_CALL")).create().startCommand(0, 1);
        waitFor(() -> !SIPHelper.getInstance().isStateInCall() && sPeer.status == SipClientUDP.SipCallStatus.WAITING_FOR_CALL);
    }

    @Test
    public void dialPadDigitsReachTheOtherPartyAsTelephoneEvents() throws Exception {
        // The other phone's media is a socket of this test's: it reads the RTP the app sends.
        try (DatagramSocket media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            sPeer.onInvite = invite -> sPeer.answerWithMediaAt(invite, media.getLocalPort());
            callFromDialPad("1002");
            waitFor(() -> "In call".equals(text("incall_state")));

            view("incall_dialpad").performClick();
            view("incall_dtmf_7").performClick();
            assertEquals("7", text("incall_dtmf_text"));
            // RFC 4733: payload type 101, the event (7) first in the payload, the end bit at last.
            byte[] rtp = new byte[2048];
            media.setSoTimeout(5000);
            do {
                media.receive(new DatagramPacket(rtp, rtp.length));
            } while ((rtp[1] & 0x7f) != 101 || (rtp[13] & 0x80) == 0);
            assertEquals(7, rtp[12]);
        }
    }

    @Test
    public void aColleagueCalledFromAChatNoticeIsPutThroughByTheCompanyAttendant() throws Exception {
        // Bob (15145550600,102) writes in c1. The notice's Call: the app (Ada, Centrex) dials *81
        // and the company number, then 102 as DTMF once the stand-in's attendant has answered.
        Application app = RuntimeEnvironment.getApplication();
        RESTFulHelper.getInstance().init("15145550600", "101", "ada-pass");
        ChatMessage fromBob = new ChatMessage(1, "c1", System.currentTimeMillis(), null);
        fromBob.fromNumber = "15145550600,102";
        fromBob.fromName = "Bob";
        fromBob.message = "Call me";
        fromBob.isFromPeer = true;
        NotificationHelper.getInstance().statusNewChatMessage(fromBob);
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("c1".hashCode());
        SecondPhone bob = new SecondPhone("15145550600x102", "sip-102");
        // Bob's phone answers with its media at a socket of this test's.
        try (DatagramSocket media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            bob.onInvite = invite -> bob.answerWithMediaAt(invite, media.getLocalPort());
            waitFor(() -> SIPHelper.getInstance().isReadyToCall() && bob.sip.isRegistered());
            new NotificationBroadcastReceiver().onReceive(app, shadowOf(notice.actions[0].actionIntent).getSavedIntent());
            mScreen = Robolectric.buildActivity(IncallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            waitFor(() -> bob.status == SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED);

            // The app's audio (PCMU) reaches Bob's media: the call is joined to Bob's phone.
            byte[] rtp = new byte[2048];
            media.setSoTimeout(5000);
            do {
                media.receive(new DatagramPacket(rtp, rtp.length));
            } while ((rtp[1] & 0x7f) != 0);
            waitFor(() -> "In call".equals(text("incall_state")));
        } finally {
            bob.sip.reset();
        }
    }
}
