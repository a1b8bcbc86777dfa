package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cytanex.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.CtrlPingClient;
import com.cytanex.android.helpers.CtrlPingClientResult;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.services.stats.TransferCallEvent;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.sip.SecondPhone;
import com.cytanex.stubs.PushServer;
import com.cytanex.stubs.StandIns;
import com.cytanex.stubs.StubState;
import com.cytanex.stubs.UdpEcho;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Calls on the call screen beyond one plain call: a busy callee, and the stats line of that failed
 * call; a second call while the first is held (hold switches between the two, hanging up the
 * second resumes the first); an
 * attended transfer of the two; a headset press ending the active one of two calls; a call going
 * on after a network change; a call from a contact's card and one from a conversation. The app
 * (account 15145550642, which other tests only register) calls another phone, a second SIP stack
 * (account 1001, which no other test uses), through the SIP stand-in; that phone answers every
 * call, or, when told to, is busy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallLinesTest {

    private static SecondPhone sPeer;
    private static volatile int sBusyLine = -1;

    private ActivityController<IncallActivity> mScreen;

    @BeforeClass
    public static void servers() throws Exception {
        sPeer = new SecondPhone("15145550200x1001", "sip-1001");
    }

    @AfterClass
    public static void stopPeer() {
        sPeer.sip.reset();
    }

    @Before
    public void loggedIn() {
        SecondPhone.signIn("15145550642", "sip-642", "642@7001");
    }

    @After
    public void hangUp() throws Exception {
        sPeer.onInvite = null;
        if (sBusyLine != -1) sPeer.sip.bye(sBusyLine);
        sBusyLine = -1;
        SIPHelper.getInstance().hangupCall();
        waitFor(() -> !SIPHelper.getInstance().isStateInCall() && !sPeer.sip.isInCall());
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
    }

    private View view(String id) {
        IncallActivity a = mScreen.get();
        return a.findViewById(a.getID("id", id));
    }

    private String state() {
        return ((TextView) view("incall_state")).getText().toString();
    }

    /** The other phone is busy: its 486 goes back through the stand-in on the INVITE's branch. */
    private static void busy() {
        sPeer.onInvite = invite -> {
            sBusyLine = invite.getLineNo();
            sPeer.reply(invite, "486 Busy Here");
        };
    }

    /** Dials on a dial pad; returns the screen it started, if any. */
    private static Intent dial(String number) {
        PhoneActivity dialPad = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ((EditText) dialPad.findViewById(R.id.phone_dialinfo_text)).setText(number);
        dialPad.findViewById(R.id.callButton).performClick();
        return shadowOf(dialPad).getNextStartedActivity();
    }

    @Test
    public void busyCalleeIsShownWithTheBusyTone() {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
        busy();
        mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
        waitFor(() -> state().contains("Busy"));
        // The connection test before the call kept its own result (every listener had it).
        assertEquals(CtrlPingClientResult.QUALITYRESULT.GOOD, CtrlPingClient.getInstance().getLastResult().getQuality());
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_SUP_BUSY));
        assertFalse(SIPHelper.getInstance().isStateInCall());
    }

    @Test
    public void secondCallHoldsTheFirstWhichComesBackAfterIt() {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
        mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
        waitFor(() -> "In call".equals(state()));
        int first = SIPHelper.getInstance().getLineActivated();

        view("incall_addcall").performClick();
        assertTrue(SIPHelper.getInstance().isActivatedLineOnHold());
        Intent dialPad = shadowOf(mScreen.get()).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), dialPad.getComponent().getClassName());
        dial("15145550100");
        waitFor(() -> SIPHelper.getInstance().getLinesInCall().size() == 2 && "In call".equals(state()));
        int second = SIPHelper.getInstance().getLineActivated();
        assertTrue(second != first);
        assertTrue(view("incall_transfer").isEnabled());

        // Hold with a call on hold switches: the held call becomes the active one, the other is held.
        view("incall_hold").performClick();
        assertEquals(first, SIPHelper.getInstance().getLineActivated());
        assertFalse(SIPHelper.getInstance().isActivatedLineOnHold());
        assertEquals(second, SIPHelper.getInstance().getAnotherLineOnHold(first));
        assertEquals(first, LifeCycleHelper.getInstance().getLatestInCallLineActivated());
        view("incall_hold").performClick();
        assertEquals(second, SIPHelper.getInstance().getLineActivated());

        view("incall_hangup").performClick();
        waitFor(() -> SIPHelper.getInstance().getLinesInCall().size() == 1);
        assertFalse(mScreen.get().isFinishing());
        // The first call comes back: active again, off hold.
        waitFor(() -> SIPHelper.getInstance().getLineActivated() == first && !SIPHelper.getInstance().isActivatedLineOnHold());
        assertEquals("In call", state());
    }

    @Test
    public void callFromAContactsNumber() {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
        ContactInfosActivity card = Robolectric.buildActivity(ContactInfosActivity.class,
                new Intent().putExtra(ContactInfosActivity.TAG_INTENT_CONTACTNUMBER, "15145550100")).setup().get();
        ViewGroup numbers = card.findViewById(R.id.phoneNumbersLayout);
        numbers.getChildAt(0).findViewById(R.id.call_icon).performClick();
        Intent started = shadowOf(card).getNextStartedActivity();
        assertEquals(IncallActivity.class.getName(), started.getComponent().getClassName());
        mScreen = Robolectric.buildActivity(IncallActivity.class, started).setup();
        waitFor(() -> "In call".equals(state()));
        assertTrue(SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getLineActivated()).getStatsCommand().contains("contactinfo"));
    }

    @Test
    public void attendedTransferJoinsTheTwoCallsAndLeavesThem() {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
        mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
        waitFor(() -> "In call".equals(state()));
        view("incall_addcall").performClick();
        dial("15145550100");
        waitFor(() -> SIPHelper.getInstance().getLinesInCall().size() == 2 && view("incall_transfer").isEnabled());

        view("incall_transfer").performClick();
        TransferCallEvent transfer = SIPHelper.getInstance().getTransferCallEvent();
        // The stand-in's NOTIFY (sipfrag 200) completes it: this phone leaves both calls.
        waitFor(() -> !SIPHelper.getInstance().isStateInCall());
        assertEquals("calltransferattended other other success", transfer.getStatsCommand());
    }

    @Test
    public void aFailedCallSendsItsStatsOnceWithNoDuration() throws Exception {
        // A push stand-in of this test's own (its stats list is at hand), with the UDP echo of the
        // connection test before a call; the phone has a device id to send stats under.
        Path dir = Paths.get(System.getProperty("stubs.dir", "stubs/server"));
        StubState push = StubState.load(dir.resolve("seed.json"));
        new PushServer(push, StandIns.serverTls(dir)).start(InetAddress.getByName("127.0.31.2"), 5569);
        UdpEcho.start(InetAddress.getByName("127.0.31.2"), 19980, 20000);
        String server = PushAppHelper.getInstance().pushAppServerHostname;
        PushAppHelper.getInstance().pushAppServerHostname = "127.0.31.2";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "calls-dev");
        try {
            waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
            busy();
            mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
            waitFor(() -> state().contains("Busy"));
            waitFor(() -> stats(push).length == 1);
            assertTrue(stats(push)[0], stats(push)[0].matches("calls-dev initiatedcall \\S* Failed \\w+ 0 \\S*"));

            // A call the app blocks ends on the same line with no stats of its own: nothing is re-sent.
            PreferenceHelper.getInstance().setPref("APBlockIncomingCalls", true);
            int line = sPeer.sip.call(SIPHelper.getInstance().getUsername(), false);
            waitFor(() -> SIPHelper.getInstance().getIncomingLineNo() != -1);
            sPeer.sip.bye(line);
            waitFor(() -> SIPHelper.getInstance().getIncomingLineNo() == -1);
            Thread.sleep(1000);
            assertEquals(1, stats(push).length);
        } finally {
            PushAppHelper.getInstance().pushAppServerHostname = server;
        }
    }

    private static String[] stats(StubState push) {
        synchronized (push) {
            return push.stats.toArray(new String[0]);
        }
    }

    @Test
    public void callFromAConversation() throws Exception {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
        // Carol's conversation with Jane's number (the other phone), put in the model by the
        // timeline feed as the main screen does.
        String carol = "15145550642@7002";
        String id = PushAppHelper.getInstance().sendToServer("conversation opendirectmessage dev " + carol + " 15145550100").trim();
        ConversationHelper.getInstance().synchronizeTimeLineFeed(
                PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds dev " + carol));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatDialogActivity chat = Robolectric.buildActivity(ChatDialogActivity.class,
                new Intent().putExtra("ConversationID", id)).setup().get();

        shadowOf(chat).clickMenuItem(R.id.action_chat_call);
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(IncallActivity.class.getName(), started.getComponent().getClassName());
        mScreen = Robolectric.buildActivity(IncallActivity.class, started).setup();
        waitFor(() -> "In call".equals(state()) && sPeer.sip.isInConnectedCall());
        int line = SIPHelper.getInstance().getLineActivated();
        assertEquals("15145550100", SIPHelper.getInstance().getPeerNumber(line));
        assertTrue(SIPHelper.getInstance().getCallEventByLine(line).getStatsCommand().endsWith(" conversation"));
    }

    @Test
    public void aHeadsetPressHangsUpTheActiveCallAndTheHeldOneStays() {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
        mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
        waitFor(() -> "In call".equals(state()));
        int first = SIPHelper.getInstance().getLineActivated();
        view("incall_addcall").performClick();
        dial("15145550100");
        waitFor(() -> SIPHelper.getInstance().getLinesInCall().size() == 2 && "In call".equals(state()));

        // The calls started MediaButtonService (PhoneHelper.registerMediaButton). Robolectric has
        // no media session service to route the headset's key to the active session: the test
        // hands it to the session's callback, as that service does.
        MediaButtonService service = Robolectric.buildService(MediaButtonService.class).create().startCommand(0, 1).get();
        MediaSessionCompat.Callback session = ReflectionHelpers.getField(service, "callback");
        assertTrue(session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))));
        waitFor(() -> SIPHelper.getInstance().getLinesInCall().size() == 1);
        waitFor(() -> SIPHelper.getInstance().getLineActivated() == first);
        assertFalse(mScreen.get().isFinishing());
    }

    @Test
    public void aCallGoesOnAfterTheNetworkChanges() throws Exception {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.sip.isRegistered());
        final String[] contact = new String[1];
        sPeer.onInvite = invite -> {
            contact[0] = invite.getSipMessage().findLine("Contact");
            sPeer.sip.answer(invite.getLineNo());
        };
        mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
        waitFor(() -> "In call".equals(state()) && sPeer.sip.isInConnectedCall());
        // Where the app's SIP socket was when the call began.
        int port = Integer.parseInt(contact[0].replaceAll("(?s).*:(\\d+)\\b.*", "$1"));

        // The phone is on Wi-Fi, then on LTE: the watcher MyLifecycleHandler registered hears
        // both, and the switch moves the SIP socket (a new REGISTER, a MOVEIP per call).
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> {
            try (DatagramSocket old = new DatagramSocket(port)) {
                return true;
            } catch (SocketException stillThere) {
                return false;
            }
        });
        // The stack moves under its lock: once it is free again, the MOVEIP has gone out.
        synchronized (SIPHelper.getInstance().getSipStack()) {
            assertTrue(SIPHelper.getInstance().isStateInConnectedCall());
        }

        // The other phone hangs up: the stand-in sends its BYE where the MOVEIP said the call is now.
        sPeer.sip.bye(sPeer.sip.getInCallLineNo());
        waitFor(() -> !SIPHelper.getInstance().isStateInCall());
    }
}
