package com.cytanex.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytanex.stubs.SipServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Two SipClientUDP phones through the SIP stand-in on loopback: registration with a digest
 * challenge, a call (challenged INVITE, ringing, answer, media, BYE), and the ways a call fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SipClientUDPTest {

    private SipServer server;
    private final List<Phone> phones = new ArrayList<>();

    private class Phone implements SipClientUdpListener {
        final SipClientUDP sip = new SipClientUDP();
        final BlockingQueue<SipClientUdpCallEvent> calls = new LinkedBlockingQueue<>();
        final BlockingQueue<SipClientUdpRegisterEvent> registrations = new LinkedBlockingQueue<>();

        Phone(String user, String password) throws Exception {
            phones.add(this);
            sip.addSipClientUdpListener(this);
            sip.setSipProxy("localhost", server.getPort());
            sip.setAccountInfos(SipAccount.SipSocketType.UDP, user, user, "pushapp.sbc.example", user, password, "Softphone test");
            sip.initSipSocket();
            sip.startRegisterTimer();
        }

        @Override
        public void callStatusChanged(SipClientUdpCallEvent event) {
            calls.add(event);
        }

        @Override
        public void registerStatusChanged(SipClientUdpRegisterEvent event) {
            registrations.add(event);
        }

        Object registration() throws InterruptedException {
            return registrations.poll(5, TimeUnit.SECONDS).getRegEvent();
        }

        /** The next event with this status; the ones before it are passed over. */
        SipClientUdpCallEvent next(SipClientUDP.SipCallStatus status) throws InterruptedException {
            for (SipClientUdpCallEvent e; (e = calls.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (e.getSipCallStatus() == status) return e;
            }
            throw new AssertionError("no " + status);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = SipServer.start(InetAddress.getByName("127.0.0.1"), 0, new File("stubs/sip-seed.json"));
    }

    @After
    public void stop() {
        for (Phone p : phones) p.sip.reset();
        server.stop();
    }

    @Test
    public void registeredPhonesCallAnswerTalkAndHangUp() throws Exception {
        Phone ada = new Phone("5145550600x101", "sip-101");
        Phone bob = new Phone("5145550600x102", "sip-102");
        assertEquals(SipClientUdpRegisterEvent.RegEvent.REGISTERED, ada.registration());
        assertEquals(SipClientUdpRegisterEvent.RegEvent.REGISTERED, bob.registration());
        assertTrue(ada.sip.isReadyToCall());

        int line = ada.sip.call("102", false);
        SipClientUdpCallEvent ring = bob.next(SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED);
        assertEquals("5145550600x101", ring.getIncomingNumber());
        assertEquals("5145550600x101", ring.getIncomingName());
        assertTrue(bob.sip.isReceivingIncomingCall(ring.getLineNo()));
        // A call with no WebRTC id is not flagged as one.
        assertFalse(ring.getSipMessage().containsWebRTC());
        assertNotNull(ada.next(SipClientUDP.SipCallStatus.MAKE_IN_PROGRESS).getSipMessage());

        bob.sip.answer(ring.getLineNo());
        assertEquals(line, ada.next(SipClientUDP.SipCallStatus.MAKE_CONNECTED).getLineNo());
        bob.next(SipClientUDP.SipCallStatus.RECV_CONNECTED);
        assertEquals(SipClientUDP.SipCallStatus.MAKE_CONNECTED, ada.sip.getCallStatus());
        // The audio engine starts slowly under Robolectric (about 1 s).
        Thread.sleep(3000);

        ada.sip.bye(line);
        SipClientUdpCallEvent end = bob.next(SipClientUDP.SipCallStatus.WAITING_FOR_CALL);
        assertTrue(end.getSipMessage().startsWith("BYE"));
        assertNull(end.getErrorMessage());
        // RTP went both ways while the call was up.
        assertTrue(end.getSipMessage().findLine("X-RTP-Stats"), end.getSipMessage().findLine("X-RTP-Stats")
                .matches("sent=[1-9]\\d*;received=[1-9]\\d*"));
        assertFalse(bob.sip.isInCall());
        assertEquals(SipClientUDP.SipCallStatus.WAITING_FOR_CALL, ada.sip.getCallStatus());
    }

    @Test
    public void refusedRegistrationDeclinedCancelledAndUnknownCalls() throws Exception {
        assertEquals(SipClientUdpRegisterEvent.RegEvent.FAILED, new Phone("5145550600x101", "wrong").registration());
        Phone ada = new Phone("5145550600x101", "sip-101");
        Phone bob = new Phone("5145550600x102", "sip-102");
        ada.registration();
        bob.registration();

        ada.sip.call("102", false);
        bob.sip.bye(bob.next(SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED).getLineNo());
        assertEquals("Decline", ada.next(SipClientUDP.SipCallStatus.WAITING_FOR_CALL).getErrorMessage());

        int line = ada.sip.call("102", false);
        bob.next(SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED);
        ada.sip.bye(line);
        assertTrue(bob.next(SipClientUDP.SipCallStatus.WAITING_FOR_CALL).getSipMessage().startsWith("CANCEL"));
        assertNull(ada.next(SipClientUDP.SipCallStatus.WAITING_FOR_CALL).getErrorMessage());

        ada.sip.call("999", false);
        assertEquals("Not Found", ada.next(SipClientUDP.SipCallStatus.WAITING_FOR_CALL).getErrorMessage());
        assertFalse(ada.sip.isInCall());
    }
}
