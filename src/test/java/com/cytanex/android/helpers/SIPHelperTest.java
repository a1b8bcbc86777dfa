package com.cytanex.android.helpers;

import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertFalse;

import com.cytanex.stubs.StandInsProcess;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SIPHelper with the SIP stand-in at the proxy the code names (pushapp.sbc.example:5065, mapped
 * to loopback by stubs/server/hosts): a refused REGISTER is not taken for a registration (the
 * login's registration and a call taken and hung up: IncallActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SIPHelperTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @After
    public void stop() {
        SIPHelper.getInstance().getSipStack().reset();
    }

    @Test
    public void aRefusedRegisterIsNoRegistrationAndActivatingRegistersAnew() throws Exception {
        // The SIP password the phone has is refused (403); once it has the right one, SIP is
        // registered again from the start, not with the refused answer.
        LifeCycleHelper.getInstance().setAppBackgroundState(false);
        SIPHelper sip = SIPHelper.getInstance();
        sip.setUsername("15145550600x101");
        sip.setAuthusername("15145550600x101");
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
