package com.cytanex.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.sip.SipAccount;
import com.cytanex.sip.SipClientUDP;
import com.cytanex.sip.SipClientUdpCallEvent;
import com.cytanex.sip.SipClientUdpListener;
import com.cytanex.sip.SipClientUdpRegisterEvent;
import com.cytanex.stubs.SipServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SIPHelper with the SIP stand-in at the proxy the code names (pushapp.sbc.example:5065, mapped
 * to loopback by stubs/server/hosts): the login's SIP credentials register the phone, and a call
 * from another phone rings, is taken and is hung up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SIPHelperTest {

    private SipServer server;
    private SipClientUDP bob;

    @After
    public void stop() {
        SIPHelper.getInstance().reset();
        if (bob != null) bob.reset();
        if (server != null) server.stop();
    }

    @Test
    public void loginCredentialsRegisterAndACallIsTakenAndHungUp() throws Exception {
        try {
            server = SipServer.start(InetAddress.getByName("pushapp.sbc.example"), 5065, new File("stubs/sip-seed.json"));
        } catch (BindException runningStandIns) {
            // the one started with the other stand-ins
        }
        LifeCycleHelper.getInstance().setAppBackgroundState(false);
        SIPHelper sip = SIPHelper.getInstance();
        assertTrue(sip.setSIPPreferences(new LoginDatas(EAccountType.CENTREX, "101@7001", "sip-101", "5145550600x101",
                "pushapp.sbc.example", "Ada", "Lovelace", "101", "5145550600", "5145550600x101", false, null)));
        for (int i = 0; i < 50 && !sip.isReadyToCall(); i++) Thread.sleep(100);
        assertTrue(sip.isReadyToCall());

        final BlockingQueue<SipClientUdpCallEvent> events = new LinkedBlockingQueue<>();
        bob = new SipClientUDP();
        bob.addSipClientUdpListener(new SipClientUdpListener() {
            @Override
            public void callStatusChanged(SipClientUdpCallEvent event) {
                events.add(event);
            }

            @Override
            public void registerStatusChanged(SipClientUdpRegisterEvent event) {
            }
        });
        bob.setSipProxy("pushapp.sbc.example", 5065);
        bob.setAccountInfos(SipAccount.SipSocketType.UDP, "Bob Tremblay", "5145550600x102", "pushapp.sbc.example",
                "5145550600x102", "sip-102", "Softphone test");
        bob.initSipSocket();
        bob.startRegisterTimer();
        for (int i = 0; i < 50 && !bob.isReadyToCall(); i++) Thread.sleep(100);

        int bobLine = bob.call("101", false);
        for (int i = 0; i < 50 && sip.getIncomingLineNo() == -1; i++) Thread.sleep(100);
        assertEquals("5145550600x102", sip.getPeerNumber(sip.getIncomingLineNo()));
        assertEquals("5145550600x102", sip.getCallerNumber());

        sip.takeCall();
        assertEquals(bobLine, next(events, SipClientUDP.SipCallStatus.MAKE_CONNECTED).getLineNo());
        for (int i = 0; i < 50 && !sip.isStateInConnectedCall(); i++) Thread.sleep(100);

        sip.hangupActivePhoneCall();
        assertTrue(next(events, SipClientUDP.SipCallStatus.WAITING_FOR_CALL).getSipMessage().startsWith("BYE"));
    }

    private static SipClientUdpCallEvent next(BlockingQueue<SipClientUdpCallEvent> events, SipClientUDP.SipCallStatus status)
            throws InterruptedException {
        for (SipClientUdpCallEvent e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e.getSipCallStatus() == status) return e;
        }
        throw new AssertionError("no " + status);
    }
}
