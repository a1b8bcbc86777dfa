package com.cytanex.android.helpers;

import static com.cytanex.sip.SecondPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.sip.SecondPhone;
import com.cytanex.sip.SipClientUDP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SIPHelper with the SIP stand-in at the proxy the code names (pushapp.sbc.example:5065, mapped
 * to loopback by stubs/server/hosts): the login's SIP credentials register the phone, and a call
 * from a colleague (Bob, 102, shown by his extension) rings, is taken and is hung up; a refused
 * REGISTER is not taken for a registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SIPHelperTest {

    private SecondPhone bob;

    @After
    public void stop() {
        SIPHelper.getInstance().getSipStack().reset();
        if (bob != null) bob.sip.reset();
    }

    @Test
    public void loginCredentialsRegisterAndACallIsTakenAndHungUp() throws Exception {
        bob = new SecondPhone("5145550600x102", "sip-102");
        LifeCycleHelper.getInstance().setAppBackgroundState(false);
        SIPHelper sip = SIPHelper.getInstance();
        assertTrue(sip.setSIPPreferences(new LoginDatas(EAccountType.CENTREX, "101@7001", "sip-101", "5145550600x101",
                "pushapp.sbc.example", "Ada", "Lovelace", "101", "5145550600", "5145550600x101", false, null)));
        waitFor(() -> sip.isReadyToCall() && bob.sip.isRegistered());

        int bobLine = bob.sip.call("101", false);
        waitFor(() -> sip.getIncomingLineNo() != -1);
        assertEquals("102", sip.getPeerNumber(sip.getIncomingLineNo()));
        assertEquals("102", sip.getCallerNumber());

        sip.takeCall();
        waitFor(() -> bob.status == SipClientUDP.SipCallStatus.MAKE_CONNECTED && sip.isStateInConnectedCall());
        assertEquals(bobLine, bob.last.getLineNo());

        sip.hangupActivePhoneCall();
        waitFor(() -> bob.status == SipClientUDP.SipCallStatus.WAITING_FOR_CALL);
        assertTrue(bob.last.getSipMessage().startsWith("BYE"));
    }

    @Test
    public void aRefusedRegisterIsNoRegistrationAndActivatingRegistersAnew() throws Exception {
        // The SIP password the phone has is refused (403); once it has the right one, SIP is
        // registered again from the start, not with the refused answer.
        LifeCycleHelper.getInstance().setAppBackgroundState(false);
        SIPHelper sip = SIPHelper.getInstance();
        sip.setUsername("5145550600x101");
        sip.setAuthusername("5145550600x101");
        sip.setDisplayName("Ada Lovelace");
        sip.setSipDomain("pushapp.sbc.example");
        sip.setSipPassword("not-sip-101");
        sip.activateSIP();
        Thread.sleep(1000);
        assertFalse(sip.isRegistered());
        assertFalse(sip.getSipStack().isRegistered());

        sip.setSipPassword("sip-101");
        sip.activateSIP();
        waitFor(() -> sip.getSipStack().isRegistered());
    }
}
