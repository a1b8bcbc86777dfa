package com.cytanex.sip;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.stubs.StandInsProcess;
import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * The other phone of the call tests: a second SipClientUDP registered with the SIP stand-in at the
 * proxy the app names (pushapp.sbc.example:5065) under a seed account of its own (the stand-ins
 * are started first when they are not running). It answers every call, unless a test hands the
 * ringing call to onInvite; there a test may also answer in this phone's place, through the
 * stand-in (reply, answerWithMediaAt). signIn is the app's side.
 */
public final class SecondPhone {

    private static final String PROXY = "pushapp.sbc.example";

    /** What to do with a call ringing on this phone (run on a thread of its own). */
    public interface OnInvite {
        void ring(SipClientUdpCallEvent invite) throws Exception;
    }

    public final SipClientUDP sip = new SipClientUDP();
    /** The status of this phone's last call event, and that event. */
    public volatile SipClientUDP.SipCallStatus status = SipClientUDP.SipCallStatus.WAITING_FOR_CALL;
    public volatile SipClientUdpCallEvent last;
    /** null: calls are answered. */
    public volatile OnInvite onInvite = null;
    private final String user;
    private final String password;

    public SecondPhone(String user, String password) throws Exception {
        StandInsProcess.ensureRunning();
        this.user = user;
        this.password = password;
        sip.addSipClientUdpListener(new SipClientUdpListener() {
            @Override
            public void callStatusChanged(final SipClientUdpCallEvent event) {
                last = event;
                status = event.getSipCallStatus();
                if (event.getSipCallStatus() != SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED) return;
                final OnInvite handler = onInvite;
                new Thread(() -> {
                    try {
                        if (handler != null) {
                            handler.ring(event);
                        } else {
                            sip.answer(event.getLineNo());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void registerStatusChanged(SipClientUdpRegisterEvent event) {
            }
        });
        sip.setSipProxy(PROXY, 5065);
        sip.setAccountInfos(SipAccount.SipSocketType.UDP, "Peer", user, PROXY, user, password, "peer");
        sip.initSipSocket();
        sip.startRegisterTimer();
    }

    /** A final answer of this phone to the INVITE, e.g. "486 Busy Here" (back on its branch). */
    public void reply(SipClientUdpCallEvent invite, String status) throws Exception {
        send(invite.getSipMessage().buildReplyMessageTerminated(status, null));
    }

    /** Answers the INVITE with this phone's media at a port of the test's own (127.0.0.1). */
    public void answerWithMediaAt(SipClientUdpCallEvent invite, int port) throws Exception {
        SipAccount media = new SipAccount(SipAccount.SipSocketType.UDP, "Peer", user, PROXY, user, password, "peer");
        media.setLocalAddress("127.0.0.1", 0);
        SipMessage msg = invite.getSipMessage();
        send(msg.buildReplyMessage(port, "200 OK", media, true, msg, null));
    }

    private static void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(PROXY), 5065));
        }
    }

    /**
     * The app as a login leaves it, in the foreground: logged in, SIPHelper with the login's SIP
     * account (a seed user's sipFromUser, sipPassword and vmBox).
     */
    public static void signIn(String sipUser, String sipPassword, String vmBox) {
        RESTFulHelper.getInstance().setLogedIn(true);
        LifeCycleHelper.getInstance().setAppBackgroundState(false);
        LoginDatas datas = new Gson().fromJson("{\"vmBox\":\"" + vmBox + "\",\"firstName\":\"Me\",\"lastName\":\"Test\","
                + "\"sipFromUser\":\"" + sipUser + "\",\"sipDomain\":\"pushapp.sbc.example\","
                + "\"sipAuthUsername\":\"" + sipUser + "\",\"sipPassword\":\"" + sipPassword + "\"}", LoginDatas.class);
        SIPHelper.getInstance().setSIPPreferences(datas);
    }
}
