package com.cytanex.sip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.android.webrtc.audio.MobileAEC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SIP user agent over one UDP socket to the outbound proxy: registration with digest
 * authentication and refresh, up to 20 lines (calls both ways, hold by re-INVITE, conference,
 * attended transfer by REFER), DTMF as RTP telephone events, and the audio of the calls as RTP
 * PCMU through AudioRecord/AudioTrack with an echo canceller. Messages are built and parsed by
 * SipMessage. Sends go through one sender thread, so no caller thread does network I/O, and the
 * listeners are called in order on one event thread.
 */
public class SipClientUDP {

    private static final String TAG = "SipClientUDP";
    private static final int MAX_LINES = 20;
    /** The REGISTER asks for 600 s; it is refreshed a minute before that runs out. */
    private static final long REGISTER_REFRESH_MS = 540 * 1000L;
    /** 20 ms of 8 kHz audio, one RTP packet. */
    private static final int FRAME = 160;

    public enum SipCallStatus {
        WAITING_FOR_CALL, RECV_INVITE_RECEIVED, RECV_CONNECTED, MAKE_WAIT_CHALLENGE, MAKE_IN_PROGRESS, MAKE_CONNECTED,
        TRANSFER_COMPLETE
    }

    /**
     * The SDP direction attribute of a re-INVITE: the constant names are written as they are.
     */
    public enum SDP_MODE {
        sendrecv, sendonly
    }

    private final List<SipClientUdpListener> _listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService _events = Executors.newSingleThreadExecutor();
    private final ExecutorService _sender = Executors.newSingleThreadExecutor();
    private final Line[] _lines = new Line[MAX_LINES];
    private final CopyOnWriteArrayList<Integer> _conferenceLines = new CopyOnWriteArrayList<>();
    private final SecureRandom _random = new SecureRandom();

    private SipAccount _sipAccount;
    private String _proxyHost;
    private volatile InetAddress _proxyAddress;
    private int _proxyPort;
    private DatagramSocket _socket;
    private Timer _registerTimer;
    private SipMessage _register;
    private SipMessage _registerChallenge;
    private int _registerAuthTries;
    private boolean _registered = false;
    private int _lineActivated = -1;
    private boolean _conferenceOnHold = false;
    private String _incomingNumber;
    private String _incomingName;
    private MobileAEC.AggressiveMode _aecMode = MobileAEC.AggressiveMode.AGGRESSIVE;
    private AudioEngine _audio;

    public SipClientUDP() {
        for (int i = 0; i < MAX_LINES; i++) {
            _lines[i] = new Line(i);
        }
    }

    public void addSipClientUdpListener(SipClientUdpListener listener) {
        _listeners.add(listener);
    }

    public synchronized void setAECMode(MobileAEC.AggressiveMode mode) {
        _aecMode = mode;
        if (_audio != null) {
            _audio.aec.setAecmMode(mode);
        }
    }

    /* Registration */

    /**
     * The host is resolved on the sender thread (no network I/O on the caller's thread); an
     * unknown host then fails the REGISTER there.
     */
    public synchronized void setSipProxy(String host, int port) throws UnknownHostException {
        _proxyHost = host;
        _proxyPort = port;
    }

    public synchronized void setAccountInfos(SipAccount.SipSocketType type, String displayName, String username,
                                             String sipDomain, String authUsername, String password, String userAgent) {
        _sipAccount = new SipAccount(type, displayName, username, sipDomain, authUsername, password, userAgent);
    }

    /**
     * Opens the socket and starts reading it. The proxy's address, and the local address the Via
     * and Contact carry (the one the system routes to the proxy through), are learned on the
     * sender thread. Again while not registered, the open socket is kept and the next REGISTER is
     * a new one, with the account set last.
     */
    public synchronized void initSipSocket() throws SocketException {
        if (_socket == null) {
            _socket = new DatagramSocket();
            startReceiver(_socket);
        }
        _register = null;
        final DatagramSocket socket = _socket;
        _sender.execute(new Runnable() {
            @Override
            public void run() {
                learnLocalAddress(socket);
            }
        });
    }

    private void learnLocalAddress(DatagramSocket socket) {
        try {
            _proxyAddress = InetAddress.getByName(_proxyHost);
            DatagramSocket probe = new DatagramSocket();
            try {
                probe.connect(_proxyAddress, _proxyPort);
                _sipAccount.setLocalAddress(probe.getLocalAddress().getHostAddress(), socket.getLocalPort());
            } finally {
                probe.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can not find the local address", e);
        }
    }

    public synchronized void startRegisterTimer() {
        if (_registerTimer != null) _registerTimer.cancel();
        _registerTimer = new Timer("SipRegister", true);
        _registerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                registerForce();
            }
        }, 0, REGISTER_REFRESH_MS);
    }

    /**
     * The registrar's answer to the last REGISTER.
     */
    public synchronized boolean isRegistered() {
        return _registered;
    }

    /**
     * A refresh answers the last challenge again (same Call-ID, next CSeq); with none, a new
     * REGISTER is sent.
     */
    public void registerForce() {
        _sender.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (SipClientUDP.this) {
                    if (_socket == null) return;
                    try {
                        if (_register != null && _registerChallenge != null) {
                            _register.setRegisterAuthRespond(_registerChallenge);
                        } else {
                            _register = new SipMessage(_sipAccount);
                        }
                        _registerAuthTries = 0;
                        sendNow(_socket, _register.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "REGISTER failed", e);
                    }
                }
            }
        });
    }

    private void onRegisterResponse(SipMessage resp) throws Exception {
        int code = resp.getResponseNumber();
        if ((code == 401 || code == 407) && resp.isRegisterRespondContainsNonceField()) {
            // Two answers at most: a second challenge means the credentials were refused.
            if (++_registerAuthTries > 2) {
                _registered = false;
                fireRegister(SipClientUdpRegisterEvent.RegEvent.FAILED);
                return;
            }
            _registerChallenge = resp;
            _register.setRegisterAuthRespond(resp);
            send(_register.toString());
        } else if (code >= 200 && code < 300) {
            _registered = true;
            fireRegister(SipClientUdpRegisterEvent.RegEvent.REGISTERED);
        } else if (code >= 300) {
            _registered = false;
            fireRegister(SipClientUdpRegisterEvent.RegEvent.FAILED);
        }
    }

    /**
     * Unregisters (expires=0), stops the refresh and closes the socket.
     */
    public void reset() {
        synchronized (this) {
            if (_registerTimer != null) {
                _registerTimer.cancel();
                _registerTimer = null;
            }
            if (_register != null && _socket != null) {
                try {
                    _register.setUnregister();
                    send(_register.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Unregister failed", e);
                }
            }
            final DatagramSocket socket = _socket;
            _sender.execute(new Runnable() {
                @Override
                public void run() {
                    if (socket != null) socket.close();
                }
            });
            _socket = null;
            _register = null;
            _registerChallenge = null;
            _registered = false;
        }
        fireRegister(SipClientUdpRegisterEvent.RegEvent.UNREGISTERED);
    }

    /**
     * After a network change: a new socket on the new address, a new REGISTER with the new
     * Contact, and a MOVEIP for every call so the SBC sends the call to the new address.
     */
    public void remapSockets() {
        _sender.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (SipClientUDP.this) {
                    if (_socket == null) return;
                    try {
                        DatagramSocket old = _socket;
                        _socket = new DatagramSocket();
                        old.close();
                        learnLocalAddress(_socket);
                        startReceiver(_socket);
                        if (_register != null && _registerChallenge != null) {
                            _register.setRegisterAuthRespond(_registerChallenge);
                        } else {
                            _register = new SipMessage(_sipAccount);
                        }
                        _registerAuthTries = 0;
                        sendNow(_socket, _register.toString());
                        for (Line line : _lines) {
                            if (line.isConnected()) {
                                sendNow(_socket, line.dialog().buildMOVEIP3DES(_register, _sipAccount));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "remapSockets failed", e);
                    }
                }
            }
        });
    }

    /* Outgoing calls */

    /**
     * With the dial plan, the number keeps only what can be dialled (digits, '*', '#', '+').
     * Returns the line, or -1 when every line is busy.
     */
    public synchronized int call(String number, boolean dialplan) throws IOException {
        Line line = freeLine();
        if (line == null) return -1;
        if (dialplan) {
            number = number.replaceAll("[^0-9*#+]", "");
        }
        line.open(true);
        line.invite = new SipMessage(line.rtp.getPort(), _sipAccount, number, false, null);
        try {
            line.callId = line.invite.getCallID();
        } catch (Exception e) {
            throw new IOException(e);
        }
        line.status = SipCallStatus.MAKE_IN_PROGRESS;
        activate(line.no);
        send(line.invite.toString());
        return line.no;
    }

    private void onInviteResponse(Line line, SipMessage resp) throws Exception {
        int code = resp.getResponseNumber();
        if (line.isConnected()) {
            // Answer to a re-INVITE (hold/resume), or a repeated 200 of the first INVITE.
            if (code >= 200) {
                send(resp.buildReplyRequest("ACK", line.lastRequest()));
            }
            return;
        }
        if (code < 200) {
            if (line.cancelled) return;
            line.status = SipCallStatus.MAKE_IN_PROGRESS;
            if (resp.toString().contains("\nm=audio ")) {
                // Early media: the ringback comes from the far end.
                line.rtp.setRemote(resp.getSDPAudioIP(), resp.getSDPAudioPort());
                startAudio();
            }
            fire(new SipClientUdpCallEvent(line.no, SipCallStatus.MAKE_IN_PROGRESS, resp, null));
        } else if ((code == 401 || code == 407) && !line.challenged && !line.cancelled) {
            send(resp.buildReplyRequest("ACK", true, line.invite));
            line.challenged = true;
            line.status = SipCallStatus.MAKE_WAIT_CHALLENGE;
            line.invite.setInviteAuthRespond(line.rtp.getPort(), resp, line.webrtcId);
            send(line.invite.toString());
            fire(new SipClientUdpCallEvent(line.no, SipCallStatus.MAKE_WAIT_CHALLENGE, resp, null));
        } else if (code < 300) {
            line.ok200 = resp;
            send(resp.buildReplyRequest("ACK", line.invite));
            if (line.cancelled) {
                // Answered while the CANCEL was on its way: end it with a BYE.
                send(resp.buildReplyRequestBYE(line.invite, _sipAccount));
                endLine(line, resp, null);
                return;
            }
            line.rtp.setRemote(resp.getSDPAudioIP(), resp.getSDPAudioPort());
            line.status = SipCallStatus.MAKE_CONNECTED;
            startAudio();
            fire(new SipClientUdpCallEvent(line.no, SipCallStatus.MAKE_CONNECTED, resp, null));
        } else {
            send(resp.buildReplyRequest("ACK", true, line.invite));
            // The 487 that follows our own CANCEL is a normal end.
            endLine(line, resp, line.cancelled ? null : resp.getResponseMessage());
        }
    }

    /* Incoming calls */

    private void onInvite(SipMessage invite) throws Exception {
        Line line = freeLine();
        if (line == null) {
            send(invite.buildReplyMessageTerminated("486 Busy Here", _sipAccount));
            return;
        }
        line.open(false);
        line.invite = invite;
        line.callId = invite.getCallID();
        line.webrtcId = invite.getWebRTCID();
        try {
            line.rtp.setRemote(invite.getSDPAudioIP(), invite.getSDPAudioPort());
        } catch (Exception e) {
            Log.w(TAG, "INVITE without an SDP offer");
        }
        _incomingNumber = invite.getFromUriUsername();
        _incomingName = invite.getFromName();
        // The 200 OK is built from this 180, so both carry the same To tag.
        line.ringing = new SipMessage(invite.buildReplyMessage(line.rtp.getPort(), "180 Ringing", invite, line.webrtcId));
        send(line.ringing.toString());
        line.status = SipCallStatus.RECV_INVITE_RECEIVED;
        SipClientUdpCallEvent event = new SipClientUdpCallEvent(line.no, SipCallStatus.RECV_INVITE_RECEIVED, invite, null);
        event.setIncoming(_incomingNumber, _incomingName, invite.getFromContextName(), invite.getFromContextNumber());
        fire(event);
    }

    public synchronized void answer(int lineNo) throws Exception {
        Line line = _lines[lineNo];
        if (line.status != SipCallStatus.RECV_INVITE_RECEIVED) return;
        line.ok200 = new SipMessage(line.ringing.buildReplyMessage(line.rtp.getPort(), "200 OK", _sipAccount, true,
                line.invite, line.webrtcId));
        send(line.ok200.toString());
        line.status = SipCallStatus.RECV_CONNECTED;
        activate(lineNo);
        startAudio();
        fire(new SipClientUdpCallEvent(lineNo, SipCallStatus.RECV_CONNECTED, line.ok200, null));
    }

    /* Requests received */

    private void onRequest(SipMessage msg) throws Exception {
        String method = msg.getRequestCommand();
        Line line = findLine(msg.getCallID());
        if (method.equals("INVITE")) {
            if (line == null) {
                onInvite(msg);
            } else if (line.isConnected()) {
                // Hold or resume from the far end: follow its media address and agree.
                try {
                    line.rtp.setRemote(msg.getSDPAudioIP(), msg.getSDPAudioPort());
                } catch (Exception e) {
                    Log.w(TAG, "re-INVITE without SDP");
                }
                send(msg.buildReplyMessage(line.rtp.getPort(), "200 OK", _sipAccount, true, line.tagless(), line.webrtcId));
            } else if (line.ringing != null) {
                send(line.ringing.toString());
            }
        } else if (method.equals("ACK")) {
            // The 200 OK it confirms already started the call.
        } else if (method.equals("CANCEL")) {
            send(msg.buildReplyMessage(0, "200 OK", line != null ? line.tagless() : msg, null));
            if (line != null && line.status == SipCallStatus.RECV_INVITE_RECEIVED) {
                send(line.invite.buildReplyMessageTerminated("487 Request Terminated", _sipAccount));
                endLine(line, msg, null);
            }
        } else if (method.equals("BYE")) {
            send(msg.buildReplyMessage(0, "200 OK", line != null ? line.tagless() : msg, null));
            if (line != null) {
                endLine(line, msg, null);
            }
        } else if (method.equals("NOTIFY")) {
            send(msg.buildReplyMessage(0, "200 OK", line != null ? line.tagless() : msg, null));
            // The sipfrag body carries the status of the transfer: a 200 ends it.
            if (line != null && line.referSent && msg.toString().contains("\r\n\r\nSIP/2.0 200")) {
                line.referSent = false;
                fire(new SipClientUdpCallEvent(line.no, SipCallStatus.TRANSFER_COMPLETE, msg, null));
            }
        } else {
            send(msg.buildReplyMessage(0, "200 OK", line != null ? line.tagless() : msg, null));
        }
    }

    private void onResponse(SipMessage resp) throws Exception {
        String callId = resp.getCallID();
        if (_register != null && callId.equals(_register.getCallID())) {
            onRegisterResponse(resp);
            return;
        }
        Line line = findLine(callId);
        if (line == null) return;
        String method = resp.getCSeqRequest();
        if (method.equals("INVITE")) {
            onInviteResponse(line, resp);
        } else if (method.equals("REFER") && resp.getResponseNumber() >= 300) {
            line.referSent = false;
            Log.w(TAG, "Transfer refused: " + resp.getFirstLine());
        }
    }

    /* Ending calls */

    /**
     * Rings: declined. Dialling: CANCEL (the line ends with the 487). Connected: BYE. Line 99 is
     * the conference.
     */
    public synchronized void bye(int lineNo) throws Exception {
        if (lineNo == 99) {
            for (int l : _conferenceLines) {
                bye(l);
            }
            return;
        }
        if (lineNo < 0 || lineNo >= MAX_LINES) return;
        Line line = _lines[lineNo];
        switch (line.status) {
            case RECV_INVITE_RECEIVED:
                String decline = line.invite.buildReplyMessageTerminated("603 Decline", _sipAccount);
                send(decline);
                endLine(line, new SipMessage(decline), null);
                break;
            case MAKE_IN_PROGRESS:
            case MAKE_WAIT_CHALLENGE:
                if (!line.cancelled) {
                    line.cancelled = true;
                    line.invite.setCancelRequest(line.rtp.getPort(), line.webrtcId);
                    send(line.invite.toString());
                }
                break;
            case MAKE_CONNECTED:
            case RECV_CONNECTED:
                SipMessage bye;
                if (line.outgoing) {
                    bye = new SipMessage(line.ok200.buildReplyRequestBYE(line.invite, _sipAccount));
                } else {
                    bye = new SipMessage(line.invite.setByeOnRecvConnectedRequest(_sipAccount,
                            line.invite.getCSeqNumber() + 1, line.ok200));
                }
                bye.addXRTPStatsHeader(line.rtp.stats());
                send(bye.toString());
                endLine(line, bye, null);
                break;
            default:
                break;
        }
    }

    /**
     * After a transfer: every leg that is not ringing is ended.
     */
    public synchronized void byeIfNotIncoming() throws Exception {
        for (Line line : _lines) {
            if (line.isBusy() && line.status != SipCallStatus.RECV_INVITE_RECEIVED) {
                bye(line.no);
            }
        }
    }

    private void endLine(Line line, SipMessage msg, String errorMessage) {
        line.close();
        _conferenceLines.remove(Integer.valueOf(line.no));
        if (_lineActivated == line.no) {
            _lineActivated = -1;
        }
        boolean anyConnected = false;
        for (Line l : _lines) {
            anyConnected |= l.isConnected();
        }
        if (!anyConnected) {
            stopAudio();
        }
        fire(new SipClientUdpCallEvent(line.no, SipCallStatus.WAITING_FOR_CALL, msg, errorMessage));
    }

    /* DTMF, hold, lines, conference, transfer */

    public synchronized void sendDTMF(char c) {
        int event = "0123456789*#ABCD".indexOf(Character.toUpperCase(c));
        if (event == -1) return;
        for (Line line : audibleLines()) {
            if (line.isConnected()) {
                line.rtp.queueDtmf(event);
            }
        }
    }

    public synchronized void setActivatedLineOnHold(boolean hold) {
        if (isInConference() && (_lineActivated == -1 || _conferenceLines.contains(_lineActivated))) {
            for (int l : _conferenceLines) {
                setHold(_lines[l], hold);
            }
            _conferenceOnHold = hold;
        } else if (_lineActivated != -1) {
            setHold(_lines[_lineActivated], hold);
        }
    }

    public synchronized boolean isActivatedLineOnHold() {
        if (isInConference() && (_lineActivated == -1 || _conferenceLines.contains(_lineActivated))) {
            return _conferenceOnHold;
        }
        return _lineActivated != -1 && _lines[_lineActivated].onHold;
    }

    /**
     * The re-INVITE offers sendonly to hold and sendrecv to resume.
     */
    private void setHold(Line line, boolean hold) {
        if (!line.isConnected() || line.onHold == hold) return;
        try {
            SDP_MODE mode = hold ? SDP_MODE.sendonly : SDP_MODE.sendrecv;
            String reInvite;
            if (line.outgoing) {
                reInvite = line.ok200.buildSetSDPModeFrom200OKrecv(line.rtp.getPort(), _sipAccount, mode);
            } else {
                reInvite = line.invite.buildSetSDPModeFromINVITErecv(line.rtp.getPort(), _sipAccount,
                        line.invite.findLine("From"), line.ok200.findLine("To"), mode, line.webrtcId);
            }
            line.reInvite = new SipMessage(reInvite);
            line.onHold = hold;
            send(reInvite);
        } catch (Exception e) {
            Log.e(TAG, "Hold failed on line " + line.no, e);
        }
    }

    /**
     * The new line (or 99, the conference) is resumed and every other connected line is held. With
     * 99, a line of the conference becomes the active line.
     */
    public synchronized void setLineActivated(int lineNo) {
        if (lineNo == 99) {
            for (Line line : _lines) {
                if (!_conferenceLines.contains(line.no)) setHold(line, true);
            }
            for (int l : _conferenceLines) {
                setHold(_lines[l], false);
                _lineActivated = l;
            }
            _conferenceOnHold = false;
            return;
        }
        if (lineNo < 0 || lineNo >= MAX_LINES || !_lines[lineNo].isBusy()) return;
        activate(lineNo);
        setHold(_lines[lineNo], false);
    }

    private void activate(int lineNo) {
        boolean inConference = _conferenceLines.contains(lineNo);
        for (Line line : _lines) {
            if (line.no != lineNo && !(inConference && _conferenceLines.contains(line.no))) {
                setHold(line, true);
            }
        }
        if (isInConference() && !inConference) {
            _conferenceOnHold = true;
        }
        _lineActivated = lineNo;
    }

    public synchronized boolean addToConference(int firstLine, int secondLine) {
        if (firstLine < 0 || firstLine >= MAX_LINES || secondLine < 0 || secondLine >= MAX_LINES
                || !_lines[firstLine].isConnected() || !_lines[secondLine].isConnected()) {
            return false;
        }
        if (!_conferenceLines.contains(firstLine)) _conferenceLines.add(firstLine);
        if (!_conferenceLines.contains(secondLine)) _conferenceLines.add(secondLine);
        setHold(_lines[firstLine], false);
        setHold(_lines[secondLine], false);
        _conferenceOnHold = false;
        _lineActivated = firstLine;
        return true;
    }

    public synchronized boolean addToConference(int lineNo) {
        if (_conferenceLines.isEmpty() || lineNo < 0 || lineNo >= MAX_LINES || !_lines[lineNo].isConnected()) {
            return false;
        }
        return addToConference(_conferenceLines.get(0), lineNo);
    }

    /**
     * A conference left with one line ends; that line stays the active one.
     */
    public synchronized void removeFromConference(int lineNo) {
        _conferenceLines.remove(Integer.valueOf(lineNo));
        if (_conferenceLines.size() == 1) {
            _lineActivated = _conferenceLines.get(0);
            _conferenceLines.clear();
        }
    }

    public synchronized void clearConference() {
        _conferenceLines.clear();
    }

    public synchronized void resetConference() {
        _conferenceLines.clear();
        _conferenceOnHold = false;
    }

    /**
     * Attended transfer: a REFER on the first call whose Refer-To replaces the second call. The
     * builder depends on which of the two calls were placed (Out) or received (In).
     */
    public synchronized void transfer(int fromLine, int toLine) throws Exception {
        Line a = _lines[fromLine];
        Line b = _lines[toLine];
        if (!a.isConnected() || !b.isConnected()) return;
        String refer;
        if (a.outgoing && b.outgoing) {
            refer = a.ok200.buildReplyReferOutOut(a.invite, b.ok200, _sipAccount);
        } else if (a.outgoing) {
            refer = a.ok200.buildReplyReferOutIn(a.invite, b.ok200, _sipAccount);
        } else if (b.outgoing) {
            refer = a.invite.buildReplyReferInOut(null, a.invite, a.ok200, b.ok200, b.ok200, _sipAccount);
        } else {
            refer = a.invite.buildReplyReferInIn(null, a.invite, a.ok200, b.ok200, b.ok200, _sipAccount);
        }
        a.referSent = true;
        send(refer);
    }

    /* State */

    /**
     * The state of the active line, else of the first busy line, else WAITING_FOR_CALL.
     */
    public synchronized SipCallStatus getCallStatus() {
        if (_lineActivated != -1 && _lines[_lineActivated].isBusy()) {
            return _lines[_lineActivated].status;
        }
        for (Line line : _lines) {
            if (line.isBusy()) return line.status;
        }
        return SipCallStatus.WAITING_FOR_CALL;
    }

    public synchronized int getIncomingLineNo() {
        for (Line line : _lines) {
            if (line.status == SipCallStatus.RECV_INVITE_RECEIVED) return line.no;
        }
        return -1;
    }

    public synchronized boolean isReceivingIncomingCall(int lineNo) {
        return lineNo >= 0 && lineNo < MAX_LINES && _lines[lineNo].status == SipCallStatus.RECV_INVITE_RECEIVED;
    }

    public boolean isReceivingIncomingCall() {
        return getIncomingLineNo() != -1;
    }

    public boolean isStateIncoming() {
        return getIncomingLineNo() != -1;
    }

    public synchronized boolean isInCall() {
        return !getLinesInCall().isEmpty();
    }

    public synchronized ArrayList<Integer> getLinesInCall() {
        ArrayList<Integer> list = new ArrayList<>();
        for (Line line : _lines) {
            if (line.isBusy()) list.add(line.no);
        }
        return list;
    }

    public synchronized boolean isInCallMultiLines() {
        return getLinesInCall().size() > 1;
    }

    public synchronized int getInCallLineNo() {
        for (Line line : _lines) {
            if (line.isConnected()) return line.no;
        }
        ArrayList<Integer> busy = getLinesInCall();
        return busy.isEmpty() ? -1 : busy.get(0);
    }

    public synchronized boolean isInConnectedCall() {
        for (Line line : _lines) {
            if (line.isConnected()) return true;
        }
        return false;
    }

    public synchronized boolean isInConnectedCall(int lineNo) {
        return lineNo >= 0 && lineNo < MAX_LINES && _lines[lineNo].isConnected();
    }

    public String getIncomingNumber() {
        return _incomingNumber;
    }

    public String getIncomingName() {
        return _incomingName;
    }

    public synchronized int getLineActivated() {
        return (_lineActivated != -1 && _lines[_lineActivated].isBusy()) ? _lineActivated : -1;
    }

    public synchronized boolean isLineActive(int lineNo) {
        return lineNo != -1 && lineNo == getLineActivated();
    }

    public synchronized int getLineOnHold() {
        return getLineOnHold(-1);
    }

    public synchronized int getLineOnHold(int exceptLine) {
        for (Line line : _lines) {
            if (line.no != exceptLine && line.isConnected() && line.onHold) return line.no;
        }
        return -1;
    }

    public synchronized int getMakeInProgressLineNo() {
        for (Line line : _lines) {
            if (isOutboundInProgress(line.no)) return line.no;
        }
        return -1;
    }

    public synchronized boolean isOutboundInProgress(int lineNo) {
        return lineNo >= 0 && lineNo < MAX_LINES && (_lines[lineNo].status == SipCallStatus.MAKE_IN_PROGRESS
                || _lines[lineNo].status == SipCallStatus.MAKE_WAIT_CHALLENGE);
    }

    public boolean isOutboundInProgress() {
        return getMakeInProgressLineNo() != -1;
    }

    /**
     * Registered with the server and a line free.
     */
    public synchronized boolean isReadyToCall() {
        return _registered && freeLine() != null;
    }

    public synchronized boolean isInConference() {
        return !_conferenceLines.isEmpty();
    }

    public synchronized boolean isConferenceOnHold() {
        return _conferenceOnHold;
    }

    public CopyOnWriteArrayList<Integer> getConferenceLines() {
        return _conferenceLines;
    }

    public synchronized ArrayList<Integer> getConferenceLineConnectedNotIn() {
        ArrayList<Integer> list = new ArrayList<>();
        for (Line line : _lines) {
            if (line.isConnected() && !_conferenceLines.contains(line.no)) list.add(line.no);
        }
        return list;
    }

    /* Plumbing */

    private Line freeLine() {
        for (Line line : _lines) {
            if (!line.isBusy()) return line;
        }
        return null;
    }

    private Line findLine(String callId) {
        for (Line line : _lines) {
            if (line.isBusy() && callId.equals(line.callId)) return line;
        }
        return null;
    }

    /**
     * Sent on the socket open now, even if it is replaced or closed before the send runs.
     */
    private void send(final String text) {
        final DatagramSocket socket = _socket;
        _sender.execute(new Runnable() {
            @Override
            public void run() {
                sendNow(socket, text);
            }
        });
    }

    private void sendNow(DatagramSocket socket, String text) {
        if (socket == null) return;
        try {
            byte[] data = text.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, _proxyAddress, _proxyPort));
        } catch (IOException e) {
            Log.e(TAG, "Send failed", e);
        }
    }

    private void startReceiver(final DatagramSocket socket) {
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65535];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    try {
                        SipMessage msg = new SipMessage(packet.getData(), packet.getLength());
                        synchronized (SipClientUDP.this) {
                            if (msg.startsWith("SIP/2.0")) {
                                onResponse(msg);
                            } else {
                                onRequest(msg);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can not handle the received message", e);
                    }
                }
            }
        }, "SipReceiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void fire(final SipClientUdpCallEvent event) {
        _events.execute(new Runnable() {
            @Override
            public void run() {
                for (SipClientUdpListener listener : _listeners) {
                    listener.callStatusChanged(event);
                }
            }
        });
    }

    private void fireRegister(SipClientUdpRegisterEvent.RegEvent regEvent) {
        final SipClientUdpRegisterEvent event = new SipClientUdpRegisterEvent(regEvent);
        _events.execute(new Runnable() {
            @Override
            public void run() {
                for (SipClientUdpListener listener : _listeners) {
                    listener.registerStatusChanged(event);
                }
            }
        });
    }

    /**
     * The lines heard and spoken to: the conference when it is not on hold, and the active line
     * unless it is on hold.
     */
    private synchronized List<Line> audibleLines() {
        List<Line> list = new ArrayList<>();
        if (!_conferenceOnHold) {
            for (int l : _conferenceLines) {
                if (!_lines[l].onHold) list.add(_lines[l]);
            }
        }
        int active = getLineActivated();
        if (active != -1 && !_lines[active].onHold && !list.contains(_lines[active])) {
            list.add(_lines[active]);
        }
        return list;
    }

    private void startAudio() {
        if (_audio == null) {
            _audio = new AudioEngine(_aecMode);
            _audio.start();
        }
    }

    private void stopAudio() {
        if (_audio != null) {
            _audio.running = false;
            _audio = null;
        }
    }

    /**
     * One call leg: its dialog messages, its state and its RTP session.
     */
    private class Line {
        final int no;
        SipCallStatus status = SipCallStatus.WAITING_FOR_CALL;
        boolean outgoing;
        String callId;
        String webrtcId;
        /** Our INVITE (outgoing) or the INVITE received (incoming). */
        SipMessage invite;
        /** The 200 OK received (outgoing) or sent (incoming). */
        SipMessage ok200;
        /** The 180 sent for an incoming call. */
        SipMessage ringing;
        /** The last hold/resume re-INVITE sent. */
        SipMessage reInvite;
        boolean challenged;
        boolean cancelled;
        boolean onHold;
        boolean referSent;
        RtpSession rtp;

        Line(int no) {
            this.no = no;
        }

        void open(boolean isOutgoing) throws SocketException {
            outgoing = isOutgoing;
            callId = null;
            webrtcId = null;
            invite = null;
            ok200 = null;
            ringing = null;
            reInvite = null;
            challenged = false;
            cancelled = false;
            onHold = false;
            referSent = false;
            rtp = new RtpSession();
        }

        void close() {
            status = SipCallStatus.WAITING_FOR_CALL;
            if (rtp != null) rtp.close();
        }

        boolean isBusy() {
            return status != SipCallStatus.WAITING_FOR_CALL;
        }

        boolean isConnected() {
            return status == SipCallStatus.MAKE_CONNECTED || status == SipCallStatus.RECV_CONNECTED;
        }

        /** The dialog's message with the far end's Contact and both tags. */
        SipMessage dialog() {
            return outgoing ? ok200 : invite;
        }

        /** The request an ACK to a 200 confirms. */
        SipMessage lastRequest() {
            return reInvite != null ? reInvite : invite;
        }

        /**
         * A message of this dialog whose To has no tag: replies to in-dialog requests then keep
         * the request's To as it is.
         */
        SipMessage tagless() {
            return invite;
        }
    }

    /**
     * RTP for one line: PCMU (payload 0) both ways and RFC 4733 telephone events (payload 101)
     * out.
     */
    private class RtpSession {
        final DatagramSocket socket;
        volatile InetSocketAddress remote;
        final ConcurrentLinkedQueue<short[]> received = new ConcurrentLinkedQueue<>();
        final int ssrc = _random.nextInt();
        int seq = _random.nextInt(0x10000);
        long timestamp = _random.nextInt() & 0xffffffffL;
        boolean first = true;
        int dtmfEvent = -1;
        int dtmfFrames;
        long dtmfTimestamp;
        int sentPackets;
        int receivedPackets;

        RtpSession() throws SocketException {
            socket = new DatagramSocket();
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[2048];
                    while (!socket.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (IOException e) {
                            break;
                        }
                        onPacket(buffer, packet.getLength());
                    }
                }
            }, "RtpReader");
            reader.setDaemon(true);
            reader.start();
        }

        int getPort() {
            return socket.getLocalPort();
        }

        void setRemote(String ip, int port) {
            remote = new InetSocketAddress(ip.trim(), port);
        }

        private void onPacket(byte[] b, int len) {
            if (len < 12 || (b[0] & 0xc0) != 0x80 || (b[1] & 0x7f) != 0) return;
            int header = 12 + 4 * (b[0] & 0x0f);
            if ((b[0] & 0x10) != 0 && len >= header + 4) {
                header += 4 + 4 * (((b[header + 2] & 0xff) << 8) | (b[header + 3] & 0xff));
            }
            int samples = len - header;
            if (samples <= 0) return;
            short[] pcm = new short[samples];
            for (int i = 0; i < samples; i++) {
                pcm[i] = ulawToLinear(b[header + i]);
            }
            receivedPackets++;
            received.add(pcm);
            // Keep at most 8 frames (160 ms) waiting.
            while (received.size() > 8) received.poll();
        }

        short[] poll() {
            return received.poll();
        }

        synchronized void queueDtmf(int event) {
            dtmfEvent = event;
            dtmfFrames = 0;
        }

        /**
         * One 20 ms step: the next packet of a pending telephone event, else the audio frame.
         */
        synchronized void sendFrame(short[] pcm) {
            InetSocketAddress to = remote;
            if (to == null) return;
            byte[] packet;
            if (dtmfEvent != -1) {
                if (dtmfFrames == 0) dtmfTimestamp = timestamp;
                // 5 packets of growing duration, then the end packet three times.
                boolean end = dtmfFrames >= 5;
                int duration = Math.min(dtmfFrames + 1, 6) * FRAME;
                packet = header(101, dtmfFrames == 0, dtmfTimestamp, 4);
                packet[12] = (byte) dtmfEvent;
                packet[13] = (byte) ((end ? 0x80 : 0) | 10);
                packet[14] = (byte) (duration >> 8);
                packet[15] = (byte) duration;
                if (++dtmfFrames >= 8) dtmfEvent = -1;
            } else {
                packet = header(0, first, timestamp, pcm.length);
                for (int i = 0; i < pcm.length; i++) {
                    packet[12 + i] = linearToUlaw(pcm[i]);
                }
                first = false;
            }
            timestamp = (timestamp + FRAME) & 0xffffffffL;
            try {
                socket.send(new DatagramPacket(packet, packet.length, to));
                sentPackets++;
            } catch (IOException e) {
                Log.w(TAG, "RTP send failed", e);
            }
        }

        private byte[] header(int payloadType, boolean marker, long ts, int payloadLength) {
            byte[] p = new byte[12 + payloadLength];
            p[0] = (byte) 0x80;
            p[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
            p[2] = (byte) (seq >> 8);
            p[3] = (byte) seq;
            seq = (seq + 1) & 0xffff;
            p[4] = (byte) (ts >> 24);
            p[5] = (byte) (ts >> 16);
            p[6] = (byte) (ts >> 8);
            p[7] = (byte) ts;
            p[8] = (byte) (ssrc >> 24);
            p[9] = (byte) (ssrc >> 16);
            p[10] = (byte) (ssrc >> 8);
            p[11] = (byte) ssrc;
            return p;
        }

        String stats() {
            return "sent=" + sentPackets + ";received=" + receivedPackets;
        }

        void close() {
            socket.close();
        }
    }

    /**
     * Every 20 ms: reads the microphone, plays the mix of what the audible lines sent, removes
     * the echo of it from the microphone, and sends each audible line the microphone plus the
     * other lines (so a conference hears everyone).
     */
    private class AudioEngine extends Thread {
        volatile boolean running = true;
        final MobileAEC aec = new MobileAEC();

        AudioEngine(MobileAEC.AggressiveMode mode) {
            super("SipAudio");
            setDaemon(true);
            aec.setAecmMode(mode);
        }

        @Override
        public void run() {
            AudioRecord record = null;
            AudioTrack track = null;
            try {
                int recordBuffer = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 4);
                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffer);
                int trackBuffer = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 4);
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, trackBuffer, AudioTrack.MODE_STREAM);
                record.startRecording();
                track.play();
            } catch (Exception e) {
                // No audio device: the call goes on, sending silence.
                Log.e(TAG, "Audio not available", e);
            }
            short[] mic = new short[FRAME];
            short[] clean = new short[FRAME];
            short[] play = new short[FRAME];
            byte[] playBytes = new byte[FRAME * 2];
            long next = System.currentTimeMillis();
            while (running) {
                Arrays.fill(mic, (short) 0);
                if (record != null) record.read(mic, 0, FRAME);
                List<Line> lines = audibleLines();
                short[][] heard = new short[lines.size()][];
                int[] mix = new int[FRAME];
                for (int i = 0; i < lines.size(); i++) {
                    RtpSession rtp = lines.get(i).rtp;
                    heard[i] = rtp.poll();
                    if (heard[i] != null) {
                        for (int n = 0; n < FRAME && n < heard[i].length; n++) mix[n] += heard[i][n];
                    }
                }
                for (int n = 0; n < FRAME; n++) play[n] = clip(mix[n]);
                if (track != null) {
                    for (int n = 0; n < FRAME; n++) {
                        playBytes[2 * n] = (byte) play[n];
                        playBytes[2 * n + 1] = (byte) (play[n] >> 8);
                    }
                    track.write(playBytes, 0, playBytes.length);
                }
                aec.farendBuffer(play, FRAME);
                aec.echoCancellation(mic, clean, FRAME);
                for (int i = 0; i < lines.size(); i++) {
                    Line line = lines.get(i);
                    if (!line.isConnected()) continue;
                    short[] out = new short[FRAME];
                    for (int n = 0; n < FRAME; n++) {
                        int v = clean[n];
                        v += mix[n] - (heard[i] != null && n < heard[i].length ? heard[i][n] : 0);
                        out[n] = clip(v);
                    }
                    line.rtp.sendFrame(out);
                }
                // Paced by the clock too, in case the microphone returns at once.
                next += 20;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else if (wait < -200) {
                    next = System.currentTimeMillis();
                }
            }
            if (record != null) record.release();
            if (track != null) track.release();
        }
    }

    private static short clip(int v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /** G.711 mu-law, as in the SDP's PCMU/8000. */
    static byte linearToUlaw(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        pcm += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; exponent--, mask >>= 1) {
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
}
