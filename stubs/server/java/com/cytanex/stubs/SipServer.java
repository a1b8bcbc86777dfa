package com.cytanex.stubs;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SIP server (the SBC at port 5065 UDP) that the app's sip/SipClientUDP
 * registers with and calls through. A registrar: REGISTER and a new INVITE are challenged (401,
 * WWW-Authenticate, digest without qop: MD5(MD5(authId:realm:password):nonce:MD5(method:uri))) and
 * the answer is checked against the seed users (stubs/sip-seed.json); a REGISTER binds the user to
 * the address it came from. A proxy: an authenticated INVITE goes to the registered user its
 * Request-URI names (user name or one of its numbers), and the replies and the later requests of
 * the call (ACK, CANCEL, BYE, re-INVITE, ...) are relayed between the two phones, each with a Via
 * of this server and the sender's Vias put back on the replies. MOVEIP (after a network change)
 * moves the sender's side of the call to the address it came from. The answer to a REFER is
 * also sent back to the referrer as a NOTIFY with that status line (message/sipfrag). Media goes
 * phone to phone. A caller of the callee's company is presented by the extension (From).
 * An INVITE for a user with no registration but a phone registered on the push server (StubState)
 * marks a call waiting for that phone (iscallpushwaiting) and rings for the caller until the user
 * registers (within a minute); the INVITE then goes to it. A CANCEL before that ends it.
 * A call to a company's main number is answered by its attendant, which reads the extension from
 * the caller's telephone events and calls that extension's phone with the caller's INVITE; once
 * that phone answers, the caller is re-INVITEd with its media. Digits that name no registered
 * extension end the call. A call between two users of the push server, once ended, is a call
 * message of each side in their direct conversation there.
 */
public class SipServer {

    static class User {
        String user;
        String authId;
        String password;
        List<String> numbers = new ArrayList<>();
    }

    static class Seed {
        String realm;
        List<User> users = new ArrayList<>();
    }

    /** Where a registered user is reached. */
    static class Binding {
        InetSocketAddress address;
        String contact;
        String user;
    }

    /** The two phones of a call, with the URI requests to each are sent to. */
    static class Call {
        InetSocketAddress caller;
        InetSocketAddress callee;
        String callerContact;
        String calleeContact;
        /** CSeq of the INVITE that set the call up. */
        String inviteCSeq;
        /** The SIP users of the two sides. */
        String callerUser;
        String calleeUser;
        /** When the callee answered (ms); 0 before. */
        long answered;
    }

    /** A request relayed under a branch of ours: who sent it, with which Vias. */
    static class Transaction {
        InetSocketAddress origin;
        List<String> vias;
    }

    static class Waiting {
        Msg invite;
        InetSocketAddress caller;
        String user;
        long since = System.currentTimeMillis();
    }

    /**
     * A call to a company's main number, answered by its attendant: the caller's INVITE, the
     * attendant's From and To in the caller's dialog, and the media port the extension is read on.
     */
    static class Attendant {
        Msg invite;
        InetSocketAddress caller;
        /** "<company>x": the start of the company's user names. */
        String company;
        String from;
        String to;
        int cseq;
        DatagramSocket media;
    }

    /** A call waiting longer than this for its callee is no longer put through. */
    private static final long RING_MS = 60000;
    /** The attendant takes the extension as dialled after a pause this long (the app sends a digit every 700 ms). */
    private static final long DIGIT_MS = 3000;

    private final DatagramSocket socket;
    private final Seed seed;
    private final String via;
    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /** Call-ID -> INVITE waiting for its callee to register, with the callee's user and the caller. */
    private final Map<String, Waiting> waiting = new ConcurrentHashMap<>();
    /** Call-ID -> call answered by an attendant, until the extension's phone gives its final answer. */
    private final Map<String, Attendant> attendants = new ConcurrentHashMap<>();
    private final StubState push;
    private final SecureRandom random = new SecureRandom();

    SipServer(DatagramSocket socket, Seed seed, StubState push) {
        this.socket = socket;
        this.seed = seed;
        this.push = push;
        this.via = "SIP/2.0/UDP " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /**
     * Entry point of the launcher: listens on bind:port (5065) with the users of the seed file and
     * the push server's devices.
     */
    public static SipServer start(InetAddress bind, int port, File seedFile, StubState push) throws IOException {
        Seed seed;
        try (Reader in = new InputStreamReader(Files.newInputStream(seedFile.toPath()), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        }
        final SipServer server = new SipServer(new DatagramSocket(port, bind), seed, push);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                server.loop();
            }
        }, "SipServer");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void loop() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                Msg m = new Msg(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                handle(m, (InetSocketAddress) packet.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed()) System.out.println("SipServer: bad message: " + e);
            }
        }
    }

    private void handle(Msg m, InetSocketAddress src) throws IOException {
        if (m.first.startsWith("SIP/2.0")) {
            onResponse(m);
            return;
        }
        String method = m.first.split(" ")[0];
        Call call = calls.get(m.get("Call-ID"));
        if (method.equals("REGISTER")) {
            onRegister(m, src);
        } else if (method.equals("MOVEIP")) {
            onMoveIp(m, src, call);
        } else if (call != null) {
            relayInCall(m, src, call, method);
        } else if (method.equals("INVITE")) {
            onNewInvite(m, src);
        } else if (method.equals("CANCEL") && waiting.containsKey(m.get("Call-ID"))) {
            Waiting w = waiting.remove(m.get("Call-ID"));
            setCallWaiting(w.user, false);
            send(reply(m, "200 OK"), src);
            send(reply(w.invite, "487 Request Terminated"), w.caller);
            record(callerOf(w.invite), w.user, 0, false);
        } else if (method.equals("BYE") && attendants.containsKey(m.get("Call-ID"))) {
            attendants.remove(m.get("Call-ID")).media.close();
            send(reply(m, "200 OK"), src);
        } else if (method.equals("ACK")) {
            // ACK of a reply of ours (401, 404, 487): nothing to do.
        } else if (method.equals("OPTIONS")) {
            send(reply(m, "200 OK"), src);
        } else {
            send(reply(m, "481 Call/Transaction Does Not Exist"), src);
        }
    }

    private void onRegister(Msg m, InetSocketAddress src) throws IOException {
        User user = authenticate(m, "REGISTER", src);
        if (user == null) return;
        if (!user.user.equals(userOf(m.get("From")))) {
            send(reply(m, "403 Forbidden"), src);
            return;
        }
        String contact = m.get("Contact");
        String uri = uriOf(contact);
        if (contact.contains(";expires=0") || "0".equals(m.get("Expires"))) {
            bindings.remove(user.user);
            send(reply(m, "200 OK"), src);
        } else {
            Binding b = new Binding();
            b.address = src;
            b.contact = uri;
            b.user = user.user;
            bindings.put(user.user, b);
            send(reply(m, "200 OK", "Contact: <" + uri + ">;expires=600"), src);
            for (Map.Entry<String, Waiting> e : waiting.entrySet()) {
                Waiting w = e.getValue();
                if (w.user.equals(user.user) && waiting.remove(e.getKey()) != null) {
                    setCallWaiting(user.user, false);
                    if (System.currentTimeMillis() - w.since > RING_MS) {
                        send(reply(w.invite, "480 Temporarily Unavailable"), w.caller);
                        record(callerOf(w.invite), w.user, 0, false);
                    } else {
                        connect(w.invite, w.caller, b);
                    }
                }
            }
        }
    }

    private void onNewInvite(Msg m, InetSocketAddress src) throws IOException {
        if (authenticate(m, "INVITE", src) == null) return;
        String target = userOf(m.first);
        if (target.startsWith("*81")) target = target.substring(3);
        User user = null;
        for (User u : seed.users) {
            if (u.user.equals(target) || u.numbers.contains(target)) user = u;
        }
        // A company's main number ("<company>" of "<company>x<ext>"): its attendant answers.
        for (User u : seed.users) {
            if (user == null && u.user.startsWith(target + "x")) {
                attend(m, src, target);
                return;
            }
        }
        showByExtension(m, user);
        Binding callee = user == null ? null : bindings.get(user.user);
        if (callee == null && user != null && setCallWaiting(user.user, true)) {
            Waiting w = new Waiting();
            w.invite = m;
            w.caller = src;
            w.user = user.user;
            waiting.put(m.get("Call-ID"), w);
            send(reply(m, "180 Ringing"), src);
            return;
        }
        if (callee == null) {
            send(reply(m, "404 Not Found"), src);
            return;
        }
        send(reply(m, "100 Trying"), src);
        connect(m, src, callee);
    }

    /** Same company ("<company>x<ext>"): the caller is shown by the extension. */
    private static void showByExtension(Msg m, User user) {
        String caller = userOf(m.get("From"));
        int x = caller.indexOf('x');
        if (x > 0 && user != null && user.user.startsWith(caller.substring(0, x + 1))) {
            for (int i = 0; i < m.headers.size(); i++) {
                if (m.headers.get(i).startsWith("From:")) {
                    m.headers.set(i, m.headers.get(i).replace("sip:" + caller + "@", "sip:" + caller.substring(x + 1) + "@"));
                }
            }
        }
    }

    /**
     * A call to a company's main number: its attendant answers with a media port of its own and
     * reads the extension there, as the caller's telephone events (RFC 4733, the payload type of
     * the caller's offer).
     */
    private void attend(Msg m, InetSocketAddress src, String company) throws IOException {
        Attendant a = new Attendant();
        a.invite = m;
        a.caller = src;
        a.company = company + "x";
        a.media = new DatagramSocket(0, socket.getLocalAddress());
        Matcher type = Pattern.compile("a=rtpmap:(\\d+) telephone-event").matcher(m.body);
        String events = type.find() ? type.group(1) : "101";
        String ip = socket.getLocalAddress().getHostAddress();
        String sdp = "v=0\r\no=- 1 1 IN IP4 " + ip + "\r\ns=attendant\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + "m=audio " + a.media.getLocalPort() + " RTP/AVP 0 " + events + "\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:" + events + " telephone-event/8000\r\na=sendrecv\r\n";
        String ok = reply(m, "200 OK", "Contact: <sip:" + company + "@" + ip + ":" + socket.getLocalPort() + ">",
                "Content-Type: application/sdp");
        a.from = new Msg(ok).get("To");
        a.to = m.get("From");
        attendants.put(m.get("Call-ID"), a);
        send(ok.replace("Content-Length: 0\r\n\r\n", "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp), src);
        Thread t = new Thread(() -> putThrough(a, Integer.parseInt(events)), "SipAttendant");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the extension's digits (an event counts once, at its end packets) until a pause of
     * DIGIT_MS, then calls that extension's phone with the caller's INVITE; digits that name no
     * registered extension end the call. A BYE of the caller meanwhile closes the media port.
     */
    private void putThrough(Attendant a, int events) {
        StringBuilder digits = new StringBuilder();
        byte[] b = new byte[2048];
        long last = System.currentTimeMillis();
        long timestamp = -1;
        try {
            a.media.setSoTimeout((int) DIGIT_MS);
            while (System.currentTimeMillis() - last < DIGIT_MS) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                try {
                    a.media.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                long ts = ((b[4] & 0xffL) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
                if (p.getLength() >= 16 && (b[1] & 0x7f) == events && (b[13] & 0x80) != 0 && ts != timestamp && b[12] >= 0 && b[12] < 16) {
                    digits.append("0123456789*#ABCD".charAt(b[12]));
                    timestamp = ts;
                    last = System.currentTimeMillis();
                }
            }
            a.media.close();
            String callId = a.invite.get("Call-ID");
            if (!attendants.containsKey(callId)) return;
            User user = null;
            for (User u : seed.users) {
                if (u.user.equals(a.company + digits)) user = u;
            }
            Binding callee = user == null ? null : bindings.get(user.user);
            if (callee == null) {
                attendants.remove(callId);
                toCaller(a, "BYE", "");
                return;
            }
            showByExtension(a.invite, user);
            connect(a.invite, a.caller, callee);
        } catch (IOException e) {
            // Hung up while dialling (media port closed), or the server stopped.
        }
    }

    /** A request of the attendant to the caller, in the caller's dialog. */
    private void toCaller(Attendant a, String method, String sdp) throws IOException {
        send(method + " " + uriOf(a.invite.get("Contact")) + " SIP/2.0\r\n"
                + "Via: " + via + ";branch=z9hG4bK" + token(12) + "\r\n"
                + "From: " + a.from + "\r\nTo: " + a.to + "\r\nCall-ID: " + a.invite.get("Call-ID") + "\r\n"
                + "CSeq: " + (++a.cseq) + " " + method + "\r\n"
                + (sdp.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp, a.caller);
    }

    /**
     * Marks (or clears) a call waiting on the push server's phones of this SIP user; false when
     * the user has none.
     */
    private boolean setCallWaiting(String sipUser, boolean callWaiting) {
        boolean any = false;
        synchronized (push) {
            for (StubState.User u : push.users) {
                if (!sipUser.equals(u.sipFromUser)) continue;
                for (StubState.Device d : push.devices.values()) {
                    if (u.vmBox.equals(d.vmid)) {
                        d.callWaiting = callWaiting;
                        any = true;
                    }
                }
            }
        }
        return any;
    }

    /** The SIP user whose credentials the request carries (its digest user name), or "". */
    private String callerOf(Msg m) {
        String auth = m.get("Authorization");
        if (auth == null) auth = m.get("Proxy-Authorization");
        Matcher name = Pattern.compile("username=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
        if (name.find()) {
            for (User u : seed.users) {
                if (u.authId.equals(name.group(1))) return u.user;
            }
        }
        return "";
    }

    /**
     * An ended call between two users of the push server goes in their direct conversation there
     * (StubState): answered (answeredAt, ms), with its whole seconds; else not connected, or
     * declined by the callee (603). Other parties: nothing.
     */
    private void record(String callerUser, String calleeUser, long answeredAt, boolean declined) {
        synchronized (push) {
            StubState.User caller = null, callee = null;
            for (StubState.User u : push.users) {
                if (u.sipFromUser.equals(callerUser)) caller = u;
                if (u.sipFromUser.equals(calleeUser)) callee = u;
            }
            if (caller == null || callee == null) return;
            long now = System.currentTimeMillis();
            push.addCallMessages(caller, callee, now / 1000, answeredAt != 0, declined, answeredAt == 0 ? 0 : (now - answeredAt) / 1000);
        }
    }

    /** The call is set up between the caller and the callee's registration; the INVITE goes on. */
    private void connect(Msg m, InetSocketAddress src, Binding callee) throws IOException {
        Call call = new Call();
        call.caller = src;
        call.callerContact = uriOf(m.get("Contact"));
        call.callee = callee.address;
        call.calleeContact = callee.contact;
        call.inviteCSeq = m.get("CSeq");
        call.callerUser = callerOf(m);
        call.calleeUser = callee.user;
        calls.put(m.get("Call-ID"), call);
        relay(m, src, callee.address, callee.contact);
    }

    /**
     * A request of a call goes to the other phone; a BYE ends the call.
     */
    private void relayInCall(Msg m, InetSocketAddress src, Call call, String method) throws IOException {
        boolean fromCaller = src.equals(call.caller);
        relay(m, src, fromCaller ? call.callee : call.caller, fromCaller ? call.calleeContact : call.callerContact);
        if (method.equals("BYE")) {
            calls.remove(m.get("Call-ID"));
            record(call.callerUser, call.calleeUser, call.answered, false);
        }
    }

    private void onMoveIp(Msg m, InetSocketAddress src, Call call) throws IOException {
        String contact = m.get("Contact");
        if (call != null && contact != null) {
            String user = userOf(contact);
            if (user.equals(userOf(call.callerContact))) {
                call.caller = src;
                call.callerContact = uriOf(contact);
            } else if (user.equals(userOf(call.calleeContact))) {
                call.callee = src;
                call.calleeContact = uriOf(contact);
            }
        }
        send(reply(m, call != null ? "200 OK" : "481 Call/Transaction Does Not Exist"), src);
    }

    private void onResponse(Msg m) throws IOException {
        String top = m.get("Via");
        Matcher branch = Pattern.compile("branch=([^;\\s]+)").matcher(top == null ? "" : top);
        if (!branch.find()) return;
        Transaction t = transactions.get(branch.group(1));
        if (t == null) return;
        m.remove("Via");
        for (int i = t.vias.size() - 1; i >= 0; i--) {
            m.headers.add(0, "Via: " + t.vias.get(i));
        }
        int code = Integer.parseInt(m.first.split(" ")[1]);
        Call call = calls.get(m.get("Call-ID"));
        boolean firstInvite = call != null && m.get("CSeq").equals(call.inviteCSeq);
        // A failed first INVITE ends the call; a failed re-INVITE leaves it up.
        if (code >= 300 && firstInvite) {
            calls.remove(m.get("Call-ID"));
            record(call.callerUser, call.calleeUser, 0, code == 603);
        }
        // The callee's answer to the first INVITE: the call is connected from then on.
        if (code >= 200 && code < 300 && firstInvite && call.answered == 0) {
            call.answered = System.currentTimeMillis();
        }
        send(m.toString(), t.origin);
        // The extension's phone answered a call the attendant put through: the caller is sent its
        // media address (re-INVITE with its SDP); a refusal ends the caller's call.
        Attendant a = code >= 200 && m.get("CSeq").endsWith("INVITE") ? attendants.remove(m.get("Call-ID")) : null;
        if (a != null) {
            toCaller(a, code < 300 ? "INVITE" : "BYE", code < 300 ? m.body : "");
        }
        // The answer to a REFER is told to its sender as the transfer's outcome: a NOTIFY in the
        // call carrying the status line got back (message/sipfrag).
        if (code >= 200 && m.get("CSeq").endsWith("REFER") && call != null) {
            String frag = m.first + "\r\n";
            send("NOTIFY " + (t.origin.equals(call.caller) ? call.callerContact : call.calleeContact) + " SIP/2.0\r\n"
                    + "Via: " + via + ";branch=z9hG4bK" + token(12) + "\r\n"
                    + "From: " + m.get("To") + "\r\nTo: " + m.get("From") + "\r\nCall-ID: " + m.get("Call-ID") + "\r\n"
                    + "CSeq: 1 NOTIFY\r\nEvent: refer\r\nSubscription-State: terminated;reason=noresource\r\n"
                    + "Content-Type: message/sipfrag\r\nContent-Length: " + frag.length() + "\r\n\r\n" + frag, t.origin);
        }
    }

    /**
     * The request goes on with this server's Via alone and no credentials; the sender's Vias are
     * kept under the new branch to route the replies back.
     */
    private void relay(Msg m, InetSocketAddress src, InetSocketAddress to, String requestUri) throws IOException {
        String method = m.first.split(" ")[0];
        String branch = "z9hG4bK" + token(12);
        if (!method.equals("ACK")) {
            Transaction t = new Transaction();
            t.origin = src;
            t.vias = m.all("Via");
            transactions.put(branch, t);
        }
        m.first = method + " " + requestUri + " SIP/2.0";
        m.remove("Via");
        m.remove("Authorization");
        m.remove("Proxy-Authorization");
        m.headers.add(0, "Via: " + via + ";branch=" + branch);
        send(m.toString(), to);
    }

    /**
     * Returns the seed user whose digest answer is right. Otherwise replies itself: a 401
     * challenge when there is no answer or its nonce is not ours, a 403 when it is wrong.
     */
    private User authenticate(Msg m, String method, InetSocketAddress src) throws IOException {
        String auth = m.get("Authorization");
        if (auth == null) auth = m.get("Proxy-Authorization");
        Map<String, String> p = new ConcurrentHashMap<>();
        if (auth != null) {
            Matcher mat = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (mat.find()) p.put(mat.group(1), mat.group(2));
        }
        if (auth == null || !p.containsKey("nonce") || !nonces.contains(p.get("nonce"))) {
            String nonce = token(24);
            nonces.add(nonce);
            send(reply(m, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + seed.realm + "\", nonce=\"" + nonce
                    + "\", algorithm=MD5"), src);
            return null;
        }
        for (User u : seed.users) {
            if (u.authId.equals(p.get("username"))) {
                String ha1 = md5(u.authId + ":" + p.get("realm") + ":" + u.password);
                String ha2 = md5(method + ":" + p.get("uri"));
                if (seed.realm.equals(p.get("realm")) && md5(ha1 + ":" + p.get("nonce") + ":" + ha2).equals(p.get("response"))) {
                    return u;
                }
            }
        }
        send(reply(m, "403 Forbidden"), src);
        return null;
    }

    /** A reply of this server: Via, From, To (tagged), Call-ID and CSeq of the request. */
    private String reply(Msg req, String status, String... extra) {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String v : req.all("Via")) sb.append("Via: ").append(v).append("\r\n");
        sb.append("From: ").append(req.get("From")).append("\r\n");
        String to = req.get("To");
        if (!to.contains(";tag=") && !status.startsWith("100")) to += ";tag=" + token(8);
        sb.append("To: ").append(to).append("\r\n");
        sb.append("Call-ID: ").append(req.get("Call-ID")).append("\r\n");
        sb.append("CSeq: ").append(req.get("CSeq")).append("\r\n");
        for (String e : extra) sb.append(e).append("\r\n");
        sb.append("Content-Length: 0\r\n\r\n");
        return sb.toString();
    }

    private void send(String text, InetSocketAddress to) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** The user part of the first sip: URI in the text. */
    static String userOf(String text) {
        Matcher m = Pattern.compile("sip:([^@;>\\s]+)@").matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : "";
    }

    /** The URI between < and >, or the text itself. */
    static String uriOf(String header) {
        int a = header.indexOf('<');
        int b = header.indexOf('>', a + 1);
        return a != -1 && b != -1 ? header.substring(a + 1, b) : header.trim();
    }

    private String token(int len) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++) c[i] = (char) ('a' + random.nextInt(26));
        return new String(c);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A SIP message as its first line, its header lines and its body. */
    static class Msg {
        String first;
        final List<String> headers = new ArrayList<>();
        final String body;

        Msg(String text) {
            int end = text.indexOf("\r\n\r\n");
            String head = end == -1 ? text : text.substring(0, end);
            body = end == -1 ? "" : text.substring(end + 4);
            String[] lines = head.split("\r\n");
            first = lines[0];
            for (int i = 1; i < lines.length; i++) headers.add(lines[i]);
        }

        String get(String name) {
            List<String> all = all(name);
            return all.isEmpty() ? null : all.get(0);
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String h : headers) {
                int colon = h.indexOf(':');
                if (colon != -1 && h.substring(0, colon).trim().equalsIgnoreCase(name)) values.add(h.substring(colon + 1).trim());
            }
            return values;
        }

        void remove(String name) {
            List<String> kept = new ArrayList<>();
            for (String h : headers) {
                int colon = h.indexOf(':');
                if (colon == -1 || !h.substring(0, colon).trim().equalsIgnoreCase(name)) kept.add(h);
            }
            headers.clear();
            headers.addAll(kept);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(first).append("\r\n");
            for (String h : headers) sb.append(h).append("\r\n");
            return sb.append("\r\n").append(body).toString();
        }
    }
}
