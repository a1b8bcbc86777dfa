package com.cytanex.stubs;

import com.cytanex.android.util.EncryptorTripleDes;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the PushApp server's command socket: TLS, one command per connection, the command
 * line Base64(3DES-CBC(command)) + CRLF with the key of the app's EncryptorTripleDes, plain-text
 * reply, closed after the reply. Also the file transfer framing: after "OK" an upload sends
 * "name|size\n"... "\n" then the bytes; a download answers the same framing.
 */
public class PushServer {
    private final StubState state;
    private final SSLContext tls;

    public PushServer(StubState state, SSLContext tls) {
        this.state = state;
        this.tls = tls;
    }

    public void start(InetAddress ip, int port) throws IOException {
        final SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, ip);
        server.setWantClientAuth(false);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    new Thread(() -> serve(s), "push-conn").start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "push-accept");
        t.setDaemon(false);
        t.start();
    }

    /** Decodes one command line: Base64, then 3DES-CBC with the protocol's key. */
    public static String decode(String line) {
        byte[] clear = new EncryptorTripleDes().decrypt(Base64.getMimeDecoder().decode(line.trim()));
        return new String(clear, StandardCharsets.UTF_8);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line != null && !line.trim().isEmpty()) {
                String command = decode(line);
                System.out.println("push: " + command);
                handle(command, in, out);
            }
            out.flush();
        } catch (javax.net.ssl.SSLException e) {
            // a port check or a client that gave up: nothing to serve
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void handle(String command, InputStream in, OutputStream out) throws IOException {
        List<String> t = new ArrayList<>(Arrays.asList(command.split(" ")));
        boolean ucaas = t.get(0).equals("ucaascontext");
        if (ucaas) t.remove(0);
        String cmd = t.get(0);
        if (ucaas && Arrays.asList("gettimelinefeeds", "setallread", "star", "mute", "hide", "create").contains(cmd)) {
            // "ucaascontext <op> ..." is the UCaaS form of "conversation <op> ...".
            t.add(0, "conversation");
            cmd = "conversation";
        }
        switch (cmd) {
            case "getEpochTimeUTC":
                write(out, System.currentTimeMillis() + "\n");
                return;
            case "firstLoginNotification":
                write(out, register(t) + "\n");
                return;
            case "iscallpushwaiting": {
                // Set by the SIP stand-in while a call for the device's user waits for it to register.
                boolean waiting;
                synchronized (state) {
                    StubState.Device d = state.devices.get(arg(t, 1));
                    waiting = d != null && d.callWaiting;
                }
                write(out, waiting + "\n");
                return;
            }
            case "removeCallNotification":
                write(out, (state.devices.remove(arg(t, 1)) != null ? "OK" : "error unknown device") + "\n");
                return;
            case "setNotificationMode":
                write(out, deviceSet(arg(t, 1), null, "notificationMode", arg(t, 2)) + "\n");
                return;
            case "stats":
                synchronized (state) {
                    state.stats.add(command.substring(command.indexOf(' ') + 1));
                }
                write(out, "OK\n");
                return;
            default:
                break;
        }
        // Every other command names the device and the user's box (vmid), then, with
        // "ucaascontext", the local line (context) number; except the sub-command words.
        boolean sub = cmd.equals("conversation") || cmd.equals("channel") || cmd.equals("contacts");
        int at = sub ? 2 : 1;
        String dev = arg(t, at), vmid = arg(t, at + 1);
        String context = ucaas ? arg(t, at + 2) : null;
        List<String> rest = new ArrayList<>(t.subList(Math.min(t.size(), at + (ucaas ? 3 : 2)), t.size()));
        if (sub) rest.add(0, t.get(1));
        StubState.User user = state.userByVmid(vmid);
        if (user == null) {
            write(out, "error unknown box " + vmid + "\n");
            return;
        }
        if (sub) {
            write(out, subCommand(cmd, rest, user, context) + "\n");
            return;
        }
        switch (cmd) {
            case "setIncomingCallsNotifications":
                write(out, deviceSet(dev, vmid, "incomingCalls", arg(rest, 0)) + "\n");
                return;
            case "setCloudId":
                write(out, deviceSet(dev, vmid, "cloudId", arg(rest, 0)) + "\n");
                return;
            case "setSMSDID":
                write(out, deviceSet(dev, vmid, "smsDID", arg(rest, 0)) + "\n");
                return;
            case "removeSMSDID":
                write(out, deviceSet(dev, vmid, "smsDID", null) + "\n");
                return;
            case "discovery":
                write(out, discovery(user, arg(rest, 0)) + "\n");
                return;
            case "leavemessage":
            case "leavemessagePhoneNumber":
                upload(cmd, user, context, arg(rest, 0), in, out);
                return;
            case "getmessages":
                download(out, messagesAfter(user, arg(rest, 0), arg(rest, 1), arg(rest, 2)), null);
                return;
            case "getPrevMessages":
                download(out, messagesBefore(user, arg(rest, 0), arg(rest, 1), arg(rest, 2)), null);
                return;
            case "getmessagefile":
                download(out, conversationOf(user, arg(rest, 0)), arg(rest, 1));
                return;
            case "deletemessagefile":
                write(out, delete(user, arg(rest, 0), arg(rest, 1)) + "\n");
                return;
            case "v2tStreaming":
                v2t(in, out);
                return;
            default:
                write(out, "error unknown command " + cmd + "\n");
        }
    }

    /**
     * Stands in for the speech recogniser behind "v2tStreaming <dev> <vmid> <lang>" (any language):
     * after "OK" the client streams 100 ms blocks of 16 kHz mono PCM16 until it closes. Each block
     * loud enough to be sound (RMS over 1000) becomes one word, its pitch from the zero crossings
     * ("440hz"), and sends the sentence so far as stable; 300 ms of silence after words sends it as
     * final. A blank line each second of silence keeps the client's 3 s read timeout off.
     */
    static void v2t(InputStream in, OutputStream out) throws IOException {
        write(out, "OK\n");
        DataInputStream audio = new DataInputStream(in);
        byte[] block = new byte[3200];
        StringBuilder sentence = new StringBuilder();
        int silent = 0;
        while (true) {
            try {
                audio.readFully(block);
            } catch (EOFException e) {
                return;
            }
            long energy = 0;
            int crossings = 0, previous = 0;
            for (int i = 0; i < block.length; i += 2) {
                int sample = (short) ((block[i] & 0xff) | (block[i + 1] << 8));
                energy += (long) sample * sample;
                if ((sample < 0) != (previous < 0)) crossings++;
                previous = sample;
            }
            if (energy / (block.length / 2) > 1000 * 1000) {
                silent = 0;
                sentence.append(sentence.length() == 0 ? "" : " ").append((crossings + 1) / 2 * 10).append("hz");
                write(out, "transcript: \"" + sentence + "\"\nstability: 0.9\n");
            } else if (++silent == 3 && sentence.length() > 0) {
                write(out, "transcript: \"" + sentence + "\"\nis_final: true\n");
                sentence.setLength(0);
            } else if (silent % 10 == 0) {
                write(out, "\n");
            }
        }
    }

    static String arg(List<String> t, int i) {
        return i < t.size() ? t.get(i) : null;
    }

    /**
     * firstLoginNotification ac<ver> <sipUser>@<domain> <authUser> <sipPassword> <dev> <token>
     * [<ext>@<company>] <sdk> <model> [<vmid>]: the device is registered when the SIP account
     * and password are one of a user's.
     */
    String register(List<String> t) {
        if (t.size() < 7) return "error missing arguments";
        String sipUser = t.get(2).split("@")[0];
        synchronized (state) {
            for (StubState.User u : state.users) {
                if (u.sipFromUser.equals(sipUser) && u.sipAuthUsername.equals(t.get(3)) && u.sipPassword.equals(t.get(4))) {
                    StubState.Device d = state.devices.get(t.get(5));
                    if (d == null) d = new StubState.Device();
                    d.id = t.get(5);
                    d.vmid = u.vmBox;
                    d.cloudId = t.get(6);
                    d.appVersion = t.get(1);
                    d.os = String.join(" ", t.subList(7, t.size()));
                    state.devices.put(d.id, d);
                    return "OK registered " + d.id + " for " + u.vmBox + " <TestConnection>true</TestConnection>";
                }
            }
        }
        return "error bad SIP credentials";
    }

    String deviceSet(String dev, String vmid, String field, String value) {
        if (dev == null) return "error missing device";
        synchronized (state) {
            StubState.Device d = state.devices.get(dev);
            if (d == null) {
                d = new StubState.Device();
                d.id = dev;
                state.devices.put(dev, d);
            }
            if (vmid != null) d.vmid = vmid;
            switch (field) {
                case "notificationMode": d.notificationMode = value; break;
                case "incomingCalls": d.incomingCalls = value; break;
                case "cloudId": d.cloudId = value; break;
                default: d.smsDID = value; break;
            }
        }
        return "OK";
    }

    /** discovery: the sent numbers that belong to an app user, each between pipes. */
    String discovery(StubState.User viewer, String numbers) {
        StringBuilder b = new StringBuilder("|");
        if (numbers != null) {
            for (String n : numbers.split("\\|")) {
                if (!n.isEmpty() && state.userByNumber(n, viewer) != null) b.append(n).append('|');
            }
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ conversations, contacts

    String subCommand(String cmd, List<String> a, StubState.User user, String context) {
        String op = a.get(0);
        synchronized (state) {
            if (cmd.equals("contacts")) return favorites(op, user, a);
            if (cmd.equals("channel")) return channel(op, a, user);
            switch (op) {
                case "gettimelinefeeds":
                    return timeline(user, context);
                case "setallread": {
                    List<String> ids = a.size() > 1 ? Arrays.asList(a.get(1).split(",")) : null;
                    int n = 0;
                    for (StubState.Conversation c : state.conversations.values()) {
                        if (c.members.contains(user.vmBox) && (ids == null || ids.contains(c.id))
                                && (context == null || context.equals(c.context))) {
                            c.read.put(user.vmBox, c.messages.size());
                            n++;
                        }
                    }
                    return "OK " + n;
                }
                case "star":
                case "mute":
                case "hide": {
                    StubState.Conversation c = conversationOf(user, arg(a, 1));
                    if (c == null) return "error unknown conversation " + arg(a, 1);
                    Map<String, Boolean> flags = op.equals("star") ? c.star : op.equals("mute") ? c.mute : c.hide;
                    flags.put(user.vmBox, Boolean.parseBoolean(arg(a, 2)));
                    return "OK";
                }
                case "opendirectmessage":
                case "create":
                    return openDirect(user, arg(a, 1), context);
                default:
                    return "error unknown command " + cmd + " " + op;
            }
        }
    }

    /**
     * channel create <dev> <vmid> <n1>&<n2>... (reply: the new channel's id); channel leave,
     * getproperties (reply "name=<name>" and "members=<n1>&<n2>..." lines), addParticipant
     * <n1>&<n2>..., removeParticipant <n> and setName <name> <dev> <vmid> <channelId>: members are
     * numbers, joined by '&' as in the channel pushes.
     */
    String channel(String op, List<String> a, StubState.User user) {
        if (op.equals("create")) {
            List<String> members = new ArrayList<>(Arrays.asList(user.vmBox));
            String error = addMembers(members, arg(a, 1), user);
            if (error != null) return error;
            return state.newConversation("PRIVATE", null, null, members).id;
        }
        StubState.Conversation c = conversationOf(user, arg(a, 1));
        if (c == null || c.type.equals("DIRECT") || c.context != null) return "error unknown channel " + arg(a, 1);
        switch (op) {
            case "leave":
                c.members.remove(user.vmBox);
                return "OK";
            case "getproperties": {
                StringBuilder members = new StringBuilder();
                for (String m : c.members) members.append(members.length() > 0 ? "&" : "").append(numberOf(m));
                return "name=" + (c.name != null ? c.name : c.id) + "\nmembers=" + members;
            }
            case "addParticipant": {
                String error = addMembers(c.members, arg(a, 2), user);
                return error != null ? error : "OK";
            }
            case "removeParticipant": {
                StubState.User other = state.userByNumber(arg(a, 2), user);
                return other != null && c.members.remove(other.vmBox) ? "OK" : "error not a member " + arg(a, 2);
            }
            case "setName":
                if (a.size() < 3) return "error missing name";
                c.name = String.join(" ", a.subList(2, a.size()));
                return "OK";
            default:
                return "error unknown command channel " + op;
        }
    }

    /** Adds the app users named by '&'-joined numbers; an error names the first unknown number. */
    String addMembers(List<String> members, String numbers, StubState.User user) {
        if (numbers == null || numbers.isEmpty()) return "error missing members";
        for (String n : numbers.split("&")) {
            StubState.User other = state.userByNumber(n, user);
            if (other == null) return "error unknown number " + n;
            if (!members.contains(other.vmBox)) members.add(other.vmBox);
        }
        return null;
    }

    /** The direct conversation of the user with a number (created when new): its id. */
    String openDirect(StubState.User user, String number, String context) {
        if (number == null || number.isEmpty()) return "error missing number";
        StubState.User other = state.userByNumber(number, user);
        String member;
        if (other != null) member = other.vmBox;
        else if (number.replace("+", "").matches("[0-9,*]+")) member = number.replace("+", "");
        else return "error unknown number " + number;
        StubState.Conversation c = state.direct(user.vmBox, member, context);
        c.hide.remove(user.vmBox);
        return c.id;
    }

    String favorites(String op, StubState.User user, List<String> a) {
        List<String> list = state.favorites.get(user.vmBox);
        if (list == null) {
            list = new ArrayList<>();
            state.favorites.put(user.vmBox, list);
        }
        if (op.equals("setfavorite") || op.equals("removefavorite")) {
            String entry = a.size() > 1 ? String.join(" ", a.subList(1, a.size())) : null;
            if (entry == null) return "error missing number";
            String[] f = entry.split("\\|");
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).split("\\|")[0].equals(f[0])) list.remove(i);
            }
            if (op.equals("setfavorite")) list.add(f[0] + "|" + (f.length > 1 ? f[1] : f[0]));
        } else if (!op.equals("getfavorites")) {
            return "error unknown command contacts " + op;
        }
        if (list.isEmpty()) return "empty";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++) b.append(i > 0 ? "\n" : "").append(list.get(i)).append('|').append(i);
        return b.toString();
    }

    String numberOf(String member) {
        StubState.User u = state.userByVmid(member);
        return u != null ? u.number : member;
    }

    String nameOf(String member) {
        StubState.User u = state.userByVmid(member);
        return u != null ? u.displayName() : member;
    }

    /** Timeline feed: one line per conversation of the user, fields as ConversationHelper.parseTimeLineFeed reads them. */
    String timeline(StubState.User user, String context) {
        StringBuilder b = new StringBuilder();
        for (StubState.Conversation c : state.conversations.values()) {
            if (!c.members.contains(user.vmBox) || Boolean.TRUE.equals(c.hide.get(user.vmBox))) continue;
            if (context == null ? c.context != null : !context.equals(c.context)) continue;
            List<String> others = new ArrayList<>(c.members);
            others.remove(user.vmBox);
            boolean direct = c.name == null && others.size() == 1;
            String name = direct ? nameOf(others.get(0)) : (c.name != null ? c.name : c.id);
            String number = direct ? numberOf(others.get(0)) : c.id;
            Integer read = c.read.get(user.vmBox);
            int unread = 0;
            for (int i = read == null ? 0 : read; i < c.messages.size(); i++) {
                if (!c.messages.get(i).from.equals(user.vmBox) && c.messages.get(i).seenBy(user.vmBox)) unread++;
            }
            String[] icons = {"", "", ""};
            for (int i = 0; i < others.size() && i < 3; i++) icons[i] = numberOf(others.get(others.size() - 1 - i));
            StubState.Message last = null;
            for (StubState.Message m : c.messages) if (m.seenBy(user.vmBox)) last = m;
            String[] data = last == null ? new String[] {"UNKNOWN", ""} : describe(last);
            b.append(c.id).append('|').append(name).append('|').append(number).append('|').append(c.type).append('|')
                    .append(Boolean.TRUE.equals(c.star.get(user.vmBox)) ? "STAR" : "-").append('|')
                    .append(Boolean.TRUE.equals(c.mute.get(user.vmBox)) ? "MUTED" : "-").append('|')
                    .append(unread).append('|').append(last == null ? 0 : last.tsSec * 1000).append('|')
                    .append(icons[2]).append('|').append(icons[1]).append('|').append(icons[0]).append('|')
                    .append(last == null ? "" : nameOf(last.from)).append('|').append(last == null ? "" : numberOf(last.from)).append('|')
                    .append(data[0]).append('|').append(data[1]).append('\n');
        }
        return b.length() == 0 ? "empty" : b.toString().trim();
    }

    static Properties vmProperties(StubState.Message m) {
        Properties p = new Properties();
        byte[] vm = m.files.get(m.base + ".vm");
        if (vm != null) {
            try {
                p.load(new StringReader(new String(vm, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // not a properties text
            }
        }
        return p;
    }

    /** Data type and description of a message, from its .vm properties and its files. */
    static String[] describe(StubState.Message m) {
        Properties p = vmProperties(m);
        if ("true".equals(p.getProperty("isDeleted"))) return new String[] {"DELETED", ""};
        if ("CALL".equals(p.getProperty("type"))) {
            return new String[] {"CALL", "CALL_TYPE=" + p.getProperty("CALL_TYPE") + "~duration=" + p.getProperty("duration")};
        }
        String type = "TEXT";
        StringBuilder desc = new StringBuilder();
        for (String name : m.files.keySet()) {
            String ext = name.substring(name.indexOf('.') + 1).toLowerCase();
            if (ext.matches("file[0-9]+")) {
                String original = p.getProperty(ext, p.getProperty("file", name));
                type = original.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)") ? "IMAGE" : "FILE";
                desc.append("file0=").append(original).append('~');
            } else if (ext.matches("wav|mp3|m4a") && type.equals("TEXT")) {
                type = "AUDIO";
            }
        }
        byte[] txt = m.files.get(m.base + ".txt");
        if (txt != null) desc.append("text=").append(new String(txt, StandardCharsets.UTF_8));
        return new String[] {type, desc.toString().replaceAll("[\\r\\n|]+", " ").replaceAll("~$", "")};
    }

    StubState.Conversation conversationOf(StubState.User user, String id) {
        synchronized (state) {
            StubState.Conversation c = id == null ? null : state.conversations.get(id);
            return c != null && c.members.contains(user.vmBox) ? c : null;
        }
    }

    // ------------------------------------------------------------------ message files

    /**
     * leavemessage <dev> <vmid> [<ctx>] <conversation> (leavemessagePhoneNumber: a number): "OK",
     * then the client's "name|size" lines, an empty line and the bytes: stored as one message per
     * base name (the part before the first dot) in the conversation.
     */
    void upload(String cmd, StubState.User user, String context, String box, InputStream in, OutputStream out) throws IOException {
        StubState.Conversation c;
        synchronized (state) {
            c = conversationOf(user, box);
            if (c == null && box != null && (cmd.equals("leavemessagePhoneNumber") || state.conversations.get(box) == null)) {
                String id = openDirect(user, box, context);
                c = id.startsWith("error") ? null : state.conversations.get(id);
            }
        }
        if (c == null) {
            write(out, "error unknown box " + box + "\n");
            return;
        }
        write(out, "OK\n");
        List<String[]> headers = new ArrayList<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            String[] h = line.split("\\|");
            if (h.length != 2 || h[0].contains("/") || h[0].contains("..")) return;
            headers.add(h);
        }
        for (String[] h : headers) {
            byte[] data = new byte[Integer.parseInt(h[1].trim())];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            if (off < data.length) return;
            String base = h[0].contains(".") ? h[0].substring(0, h[0].indexOf('.')) : h[0];
            synchronized (state) {
                StubState.Message m = null;
                for (StubState.Message x : c.messages) if (x.base.equals(base)) m = x;
                if (m == null) {
                    m = new StubState.Message();
                    m.base = base;
                    m.from = user.vmBox;
                    try {
                        m.tsSec = Long.parseLong(base.split("_")[0]);
                    } catch (NumberFormatException e) {
                        m.tsSec = System.currentTimeMillis() / 1000;
                    }
                    c.messages.add(m);
                    c.messages.sort((x, y) -> Long.compare(x.tsSec, y.tsSec));
                    c.hide.clear();
                }
                m.files.put(h[0], data);
            }
        }
    }

    /**
     * getmessages: the messages after the last one the client has (none given: the newest 25), less
     * its own uploads and the messages of another member alone (the other side of a call). A member
     * who fetches a conversation's messages has read them: the read mark moves.
     */
    List<StubState.Message> messagesAfter(StubState.User user, String id, String lastDownloaded, String lastUploaded) {
        StubState.Conversation c = conversationOf(user, id);
        List<StubState.Message> list = new ArrayList<>();
        if (c == null) return list;
        synchronized (state) {
            c.read.put(user.vmBox, c.messages.size());
            long after = tsOf(lastDownloaded, Long.MIN_VALUE);
            long uploaded = tsOf(lastUploaded, Long.MIN_VALUE);
            for (StubState.Message m : c.messages) {
                if (m.tsSec < after || m.base.equals(lastDownloaded) || !m.seenBy(user.vmBox)) continue;
                if (m.from.equals(user.vmBox) && (m.tsSec < uploaded || m.base.equals(lastUploaded))) continue;
                list.add(m);
            }
        }
        // A device with none yet gets a page as large as the client's getPrevMessages pages.
        return lastDownloaded == null || lastDownloaded.equals("null") ? list.subList(Math.max(0, list.size() - 25), list.size()) : list;
    }

    /** getPrevMessages: the newest `count` messages older than the given second. */
    List<StubState.Message> messagesBefore(StubState.User user, String id, String beforeSec, String count) {
        StubState.Conversation c = conversationOf(user, id);
        List<StubState.Message> list = new ArrayList<>();
        if (c == null) return list;
        synchronized (state) {
            long before = tsOf(beforeSec, Long.MAX_VALUE);
            for (StubState.Message m : c.messages) if (m.tsSec < before && m.seenBy(user.vmBox)) list.add(m);
        }
        int n = Integer.parseInt(count == null ? "25" : count);
        return list.size() > n ? list.subList(list.size() - n, list.size()) : list;
    }

    static long tsOf(String baseOrSeconds, long dflt) {
        if (baseOrSeconds == null || baseOrSeconds.equals("null")) return dflt;
        try {
            return Long.parseLong(baseOrSeconds.split("_")[0]);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Download framing: "name|size\n" per file, "\n", then the bytes. Attachments (.fileN) only by name. */
    void download(OutputStream out, Object source, String name) throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        synchronized (state) {
            if (source instanceof StubState.Conversation) {
                for (StubState.Message m : ((StubState.Conversation) source).messages) {
                    for (Map.Entry<String, byte[]> f : m.files.entrySet()) {
                        if (f.getKey().equals(name) || f.getKey().startsWith(name + ".") && !f.getKey().matches(".*\\.file[0-9]+")) {
                            names.add(f.getKey());
                            data.add(f.getValue());
                        }
                    }
                }
            } else if (source != null) {
                for (Object o : (List<?>) source) {
                    for (Map.Entry<String, byte[]> f : ((StubState.Message) o).files.entrySet()) {
                        if (f.getKey().matches(".*\\.file[0-9]+")) continue;
                        names.add(f.getKey());
                        data.add(f.getValue());
                    }
                }
            }
        }
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < names.size(); i++) header.append(names.get(i)).append('|').append(data.get(i).length).append('\n');
        header.append(names.isEmpty() ? "\n\n" : "\n");
        out.write(header.toString().getBytes(StandardCharsets.UTF_8));
        for (byte[] d : data) out.write(d);
        out.flush();
    }

    /** deletemessagefile: the sender's message loses its content; its .vm says isDeleted. */
    String delete(StubState.User user, String id, String base) {
        StubState.Conversation c = conversationOf(user, id);
        if (c == null) return "error unknown conversation " + id;
        synchronized (state) {
            for (StubState.Message m : c.messages) {
                if (!m.base.equals(base)) continue;
                if (!m.from.equals(user.vmBox)) return "error not the sender";
                Properties p = vmProperties(m);
                p.setProperty("isDeleted", "true");
                p.setProperty("deletedTime", String.valueOf(System.currentTimeMillis()));
                StringBuilder vm = new StringBuilder();
                for (String k : p.stringPropertyNames()) vm.append(k).append('=').append(p.getProperty(k)).append('\n');
                m.files.clear();
                m.files.put(m.base + ".vm", vm.toString().getBytes(StandardCharsets.UTF_8));
                return "OK";
            }
        }
        return "error unknown message " + base;
    }
}
