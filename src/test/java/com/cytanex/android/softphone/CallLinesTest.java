package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.CtrlPingClient;
import com.cytanex.android.helpers.CtrlPingClientResult;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.services.stats.TransferCallEvent;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.sip.SipAccount;
import com.cytanex.sip.SipClientUDP;
import com.cytanex.sip.SipClientUdpCallEvent;
import com.cytanex.sip.SipClientUdpListener;
import com.cytanex.sip.SipClientUdpRegisterEvent;
import com.cytanex.stubs.StandInsProcess;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Calls on the call screen beyond one plain call: a busy callee; a second call while the first
 * is held (hanging up the second resumes the first); an attended transfer of the two; a call from
 * a contact's card. The app (account 15145550642, which other tests only register) calls another
 * phone, a second SIP stack (account 1001, which no other test uses), through the SIP stand-in;
 * that phone answers every call, or, when told to, is busy (its 486 goes back through the
 * stand-in on the INVITE's branch).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CallLinesTest {

    private static SipClientUDP sPeer;
    private static volatile boolean sBusy = false;
    private static volatile int sBusyLine = -1;

    private ActivityController<IncallActivity> mScreen;

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
        sPeer = new SipClientUDP();
        sPeer.addSipClientUdpListener(new SipClientUdpListener() {
            @Override
            public void callStatusChanged(final SipClientUdpCallEvent event) {
                if (event.getSipCallStatus() != SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED) return;
                new Thread(() -> {
                    try {
                        if (sBusy) {
                            sBusyLine = event.getLineNo();
                            byte[] busy = event.getSipMessage().buildReplyMessageTerminated("486 Busy Here", null)
                                    .getBytes(StandardCharsets.UTF_8);
                            try (DatagramSocket s = new DatagramSocket()) {
                                s.send(new DatagramPacket(busy, busy.length, InetAddress.getByName("pushapp.sbc.example"), 5065));
                            }
                            return;
                        }
                        sPeer.answer(event.getLineNo());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void registerStatusChanged(SipClientUdpRegisterEvent event) {
            }
        });
        sPeer.setSipProxy("pushapp.sbc.example", 5065);
        sPeer.setAccountInfos(SipAccount.SipSocketType.UDP, "Jane", "15145550200x1001", "pushapp.sbc.example",
                "15145550200x1001", "sip-1001", "peer");
        sPeer.initSipSocket();
        sPeer.startRegisterTimer();
    }

    @AfterClass
    public static void stopPeer() {
        sPeer.reset();
    }

    @Before
    public void loggedIn() {
        RESTFulHelper.getInstance().setLogedIn(true);
        LifeCycleHelper.getInstance().setAppBackgroundState(false);
        LoginDatas me = new Gson().fromJson("{\"vmBox\":\"642@7001\",\"firstName\":\"Cy\",\"lastName\":\"Tan\","
                + "\"sipFromUser\":\"15145550642\",\"sipDomain\":\"pushapp.sbc.example\","
                + "\"sipAuthUsername\":\"15145550642\",\"sipPassword\":\"sip-642\"}", LoginDatas.class);
        SIPHelper.getInstance().setSIPPreferences(me);
    }

    @After
    public void hangUp() throws Exception {
        sBusy = false;
        if (sBusyLine != -1) sPeer.bye(sBusyLine);
        sBusyLine = -1;
        SIPHelper.getInstance().hangupCall();
        waitFor(() -> !SIPHelper.getInstance().isStateInCall() && !sPeer.isInCall() && !sPeer.isReceivingIncomingCall());
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
    }

    private static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String id) {
        IncallActivity a = mScreen.get();
        return a.findViewById(a.getID("id", id));
    }

    private String state() {
        return ((TextView) view("incall_state")).getText().toString();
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
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.isRegistered());
        sBusy = true;
        mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
        waitFor(() -> state().contains("Busy"));
        // The connection test before the call kept its own result (every listener had it).
        assertEquals(CtrlPingClientResult.QUALITYRESULT.GOOD, CtrlPingClient.getInstance().getLastResult().getQuality());
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == ToneGenerator.TONE_SUP_BUSY));
        assertFalse(SIPHelper.getInstance().isStateInCall());
    }

    @Test
    public void secondCallHoldsTheFirstWhichComesBackAfterIt() {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.isRegistered());
        mScreen = Robolectric.buildActivity(IncallActivity.class, dial("1001")).setup();
        waitFor(() -> "In call".equals(state()));
        int first = SIPHelper.getInstance().getLineActivated();

        view("incall_addcall").performClick();
        assertTrue(SIPHelper.getInstance().isActivatedLineOnHold());
        Intent dialPad = shadowOf(mScreen.get()).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), dialPad.getComponent().getClassName());
        dial("15145550100");
        waitFor(() -> SIPHelper.getInstance().getLinesInCall().size() == 2 && "In call".equals(state()));
        assertTrue(SIPHelper.getInstance().getLineActivated() != first);
        assertTrue(view("incall_transfer").isEnabled());

        view("incall_hangup").performClick();
        waitFor(() -> SIPHelper.getInstance().getLinesInCall().size() == 1);
        assertFalse(mScreen.get().isFinishing());
        // The first call comes back: active again, off hold.
        waitFor(() -> SIPHelper.getInstance().getLineActivated() == first && !SIPHelper.getInstance().isActivatedLineOnHold());
        assertEquals("In call", state());
    }

    @Test
    public void callFromAContactsNumber() {
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.isRegistered());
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
        waitFor(() -> SIPHelper.getInstance().isReadyToCall() && sPeer.isRegistered());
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
}
