package com.cytanex.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * SipMessage: the digest answer to a REGISTER challenge, the SDP read from and written into
 * messages, and the parsing of received messages.
 */
public class SipMessageTest {

    private static SipAccount account() {
        SipAccount account = new SipAccount(SipAccount.SipSocketType.UDP, "Ada Lovelace", "5145550600x101",
                "pushapp.sbc.example", "5145550600x101", "sip-101", "Softphone Android ac1.0_1 test:35");
        account.setLocalAddress("10.0.0.7", 40000);
        return account;
    }

    @Test
    public void registerChallengeIsAnsweredWithTheDigestOfRfc2617WithoutQop() throws Exception {
        SipMessage register = new SipMessage(account());
        String callId = register.getCallID();
        SipMessage challenge = new SipMessage("SIP/2.0 401 Unauthorized\r\nVia: SIP/2.0/UDP 10.0.0.7:40000;branch=abc\r\n"
                + "Call-ID: " + callId + "\r\nCSeq: 1 REGISTER\r\n"
                + "WWW-Authenticate: Digest realm=\"pushapp.sbc.example\", nonce=\"4f2a9c\", algorithm=MD5\r\n"
                + "Content-Length: 0\r\n\r\n");
        assertTrue(challenge.isRegisterRespondContainsNonceField());

        register.setRegisterAuthRespond(challenge);

        // MD5(MD5(authId:realm:password):nonce:MD5(REGISTER:sip:domain)), lower-case hex
        assertTrue(register.toString().contains("Authorization: Digest username=\"5145550600x101\",realm=\"pushapp.sbc.example\","
                + "nonce=\"4f2a9c\",uri=\"sip:pushapp.sbc.example\",response=\"6ec5102fdc08fd888cb5035103a49aa3\",algorithm=MD5\r\n"));
        assertEquals(callId, register.getCallID());
        assertEquals(2, new SipMessage(register.toString()).getCSeqNumber());
        register.setUnregister();
        assertTrue(register.toString().contains(";expires=0\r\n"));
        assertTrue(register.toString().contains("CSeq: 3 REGISTER\r\n"));
    }

    @Test
    public void sdpOfferIsReadAndAnswerOffersPcmu() throws Exception {
        SipMessage invite = new SipMessage("INVITE sip:5145550600x101@10.0.0.7:40000 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.10.5:5065;branch=zz1\r\n"
                + "From: \"Bob Tremblay\"<sip:5145550600x102@pushapp.sbc.example>;tag=bbb\r\n"
                + "To: \"5145550600x101\"<sip:5145550600x101@pushapp.sbc.example>\r\n"
                + "Call-ID: callabc\r\nCSeq: 2 INVITE\r\nContent-Type: application/sdp\r\nContent-Length: 60\r\n\r\n"
                + "v=0\r\no=- 3 2 IN IP4 10.0.0.9\r\nc=IN IP4 10.0.0.9\r\nm=audio 4002 RTP/AVP 0 101\r\na=sendrecv\r\n");
        assertEquals("10.0.0.9", invite.getSDPAudioIP());
        assertEquals(4002, invite.getSDPAudioPort());

        SipMessage ok = new SipMessage(invite.buildReplyMessage(5004, "200 OK", account(), true, invite, ""));
        assertEquals(200, ok.getResponseNumber());
        assertEquals("10.0.0.7", ok.getSDPAudioIP());
        assertEquals(5004, ok.getSDPAudioPort());
        assertTrue(ok.toString().contains("\r\nm=audio 5004 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n"));
        assertTrue(ok.findLine("To").contains(";tag="));
        assertEquals("<sip:5145550600x101@10.0.0.7:40000>", ok.findLine("Contact"));
        String body = ok.toString().substring(ok.toString().indexOf("\r\n\r\n") + 4);
        assertEquals(body.length(), Integer.parseInt(ok.findLine("Content-Length")));

        try {
            new SipMessage("SIP/2.0 180 Ringing\r\nCall-ID: x\r\n\r\n").getSDPAudioPort();
            fail("a reply without SDP has no audio port");
        } catch (Exception expected) {
        }
    }

    @Test
    public void receivedMessagesAreParsed() throws Exception {
        SipMessage busy = new SipMessage("SIP/2.0 486 Busy Here\r\nVia: SIP/2.0/UDP 10.0.0.7:40000;branch=qwerty;rport\r\n"
                + "From: \"Ada\"<sip:101@dom>;tag=a\r\nTo: <sip:102@dom>;tag=b\r\nCall-ID: c1\r\nCSeq: 2 INVITE\r\n"
                + "Content-Length: 0\r\n\r\n");
        assertEquals(486, busy.getResponseNumber());
        assertEquals("Busy Here", busy.getResponseMessage());
        assertEquals("Busy Here", SipMessage.findStatusStr(busy.toString()));
        assertEquals("INVITE", busy.getCSeqRequest());
        assertEquals(2, busy.getCSeqNumber());
        assertEquals("qwerty", busy.getBranch());
        assertEquals("Ada", busy.getFromName());
        assertEquals("101", busy.getFromUriUsername());

        SipMessage bye = new SipMessage("BYE sip:101@10.0.0.7:40000 SIP/2.0\r\nCall-ID: c1\r\n"
                + "UCaaS-Context-Name: Sales\r\n\r\n");
        assertEquals("BYE", bye.getRequestCommand());
        assertEquals("sip:101@10.0.0.7:40000", bye.getRequestUri());
        assertEquals("Sales", bye.getFromContextName());
        assertEquals("", bye.getFromContextNumber());
        try {
            busy.getRequestCommand();
            fail("a status line is no request line");
        } catch (Exception expected) {
        }
    }
}
