package com.cytanex.stubs;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the back end data of the login, push (PushApp) and AS+ servers: the accounts,
 * devices, conversations with their message files, and favourites, all in memory, started from
 * stubs/server/seed.json. The servers read and change it under its lock.
 */
public class StubState {

    /** One account (seed entry). */
    public static class User {
        public String userID, password, googleEmail, accountType, accountPK, vmBox, companyID;
        public String firstName, lastName, extension, mainAccountNumber, number, smsDID;
        public boolean smsEnabled;
        public String sipFromUser, sipDomain, sipAuthUsername, sipPassword;
        public List<Map<String, String>> opns = new ArrayList<>();
        public Map<String, String> settings = new LinkedHashMap<>();
        public Alis alis;

        public String displayName() {
            return firstName + " " + lastName;
        }
    }

    public static class Alis {
        public String current;
        public List<Map<String, String>> list = new ArrayList<>();
    }

    /** A phone registered on the push server (firstLoginNotification and the set* commands). */
    public static class Device {
        public String id, vmid, cloudId, notificationMode, incomingCalls, smsDID, appVersion, os;
        /** A call for the device's user waits for it to register (set by SipServer). */
        public boolean callWaiting;
    }

    public static class Message {
        public String base, from;
        public long tsSec;
        /** File name -> bytes, in upload order. */
        public Map<String, byte[]> files = new LinkedHashMap<>();
        /** The member (vmid) who alone sees this message (a call's side); null: every member. */
        public String owner;

        public boolean seenBy(String vmid) {
            return owner == null || owner.equals(vmid);
        }
    }

    public static class Conversation {
        public String id, type, name, context;
        public List<String> members = new ArrayList<>();
        public List<Message> messages = new ArrayList<>();
        /** Per member (vmid): starred, muted, hidden, number of messages read. */
        public Map<String, Boolean> star = new HashMap<>(), mute = new HashMap<>(), hide = new HashMap<>();
        public Map<String, Integer> read = new HashMap<>();
    }

    static class SeedMessage { String from, text; int minutesAgo; }
    static class SeedConversation { String type, name, context; List<String> members; List<SeedMessage> messages; }
    static class SeedFavorite { String number, name; }
    static class Seed {
        List<User> users;
        List<SeedConversation> conversations;
        Map<String, List<SeedFavorite>> favorites;
    }

    public final List<User> users = new ArrayList<>();
    public final Map<String, Device> devices = new HashMap<>();
    public final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** vmid -> favourite lines "number|name". */
    public final Map<String, List<String>> favorites = new HashMap<>();
    public final List<String> stats = new ArrayList<>();
    private int nextConversation = 1;

    public static StubState load(Path seedFile) throws Exception {
        StubState state = new StubState();
        try (Reader r = new InputStreamReader(Files.newInputStream(seedFile), StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(r, Seed.class);
            state.users.addAll(seed.users);
            long now = System.currentTimeMillis() / 1000;
            for (SeedConversation sc : seed.conversations) {
                Conversation c = state.newConversation(sc.type, sc.name, sc.context, sc.members);
                for (SeedMessage sm : sc.messages) {
                    state.addTextMessage(c, state.userByVmid(sm.from), now - sm.minutesAgo * 60L, sm.text);
                }
            }
            for (Map.Entry<String, List<SeedFavorite>> e : seed.favorites.entrySet()) {
                List<String> lines = new ArrayList<>();
                for (SeedFavorite f : e.getValue()) lines.add(f.number + "|" + f.name);
                state.favorites.put(e.getKey(), lines);
            }
        }
        return state;
    }

    public synchronized Conversation newConversation(String type, String name, String context, List<String> members) {
        Conversation c = new Conversation();
        c.id = "c" + (nextConversation++);
        c.type = type;
        c.name = name;
        c.context = context;
        c.members.addAll(members);
        conversations.put(c.id, c);
        return c;
    }

    /** A text message as the app writes one: <ts>_<number>_<rand>.txt and .vm (ConversationHelper). */
    public synchronized Message addTextMessage(Conversation c, User from, long tsSec, String text) {
        return addMessage(c, from, tsSec, text, text, "type=text\n");
    }

    /**
     * A message of this sender in c: its base name <sec>_<number>_<rand> (rand from salt), its .txt
     * when there is a text, and its .vm: these fields, then the destination and the sender.
     */
    private Message addMessage(Conversation c, User from, long tsSec, String salt, String text, String fields) {
        Message m = new Message();
        m.from = from.vmBox;
        m.tsSec = tsSec;
        m.base = tsSec + "_" + from.number.split(",")[0] + "_" + Integer.toString(Math.abs((c.id + tsSec + salt).hashCode()) % 60466176, 36);
        if (text != null) m.files.put(m.base + ".txt", text.getBytes(StandardCharsets.UTF_8));
        String vm = fields + "VM_CIDNUMDEST=" + c.id + "\nVM_CIDNUM=" + from.number + "\nVM_CIDNAME=" + from.displayName() + "\n";
        m.files.put(m.base + ".vm", vm.getBytes(StandardCharsets.UTF_8));
        c.messages.add(m);
        return m;
    }

    /** The direct conversation of two members (in a UCaaS context: its personal one), created when new. */
    public synchronized Conversation direct(String vmid, String member, String context) {
        for (Conversation c : conversations.values()) {
            boolean direct = context == null ? c.type.equals("DIRECT") && c.context == null
                    : c.type.equals("UCaaS_Personal") && context.equals(c.context);
            if (direct && c.members.size() == 2 && c.members.contains(vmid) && c.members.contains(member)) {
                return c;
            }
        }
        return newConversation(context == null ? "DIRECT" : "UCaaS_Personal", null, context, Arrays.asList(vmid, member));
    }

    /**
     * A call between two users, in their direct conversation (created when new): a message for each
     * side, seen by that side alone, from the caller, with the .vm the app reads for a call
     * (ConversationHelper): type=CALL, CALL_TYPE as that side sees it, duration in seconds.
     */
    public synchronized void addCallMessages(User caller, User callee, long tsSec, boolean connected, boolean declined, long durationSec) {
        Conversation c = direct(caller.vmBox, callee.vmBox, null);
        addCallMessage(c, caller, caller, tsSec, connected ? "outgoing_connected" : "outgoing_notconnected", durationSec);
        addCallMessage(c, caller, callee, tsSec, connected ? "incoming_connected" : declined ? "incoming_declined" : "incoming_missed", durationSec);
        c.hide.clear();
    }

    private void addCallMessage(Conversation c, User from, User owner, long tsSec, String callType, long durationSec) {
        addMessage(c, from, tsSec, owner.vmBox + c.messages.size(), null,
                "type=CALL\nCALL_TYPE=" + callType + "\nduration=" + durationSec + "\n").owner = owner.vmBox;
    }

    public synchronized User userByVmid(String vmid) {
        for (User u : users) if (u.vmBox.equals(vmid)) return u;
        return null;
    }

    public synchronized User userByLogin(String userID) {
        // The app sends what the user typed: the e-mail, a Centrex "<ext>@<company number>" or a
        // residential phone number (LoginEmailActivity.login).
        for (User u : users)
            if (u.userID.equalsIgnoreCase(userID) || userID.equals(u.extension + "@" + u.mainAccountNumber) || userID.equals(u.number)) return u;
        return null;
    }

    public synchronized User userByGoogleEmail(String email) {
        for (User u : users)
            if (email.equalsIgnoreCase(u.googleEmail) || email.equalsIgnoreCase(u.userID)) return u;
        return null;
    }

    /**
     * The user a number names, as seen by `viewer`: a full number ("5145550100,101",
     * "15145550142", a DID), a 10-digit number without the leading 1, or an extension of the
     * viewer's own company.
     */
    public synchronized User userByNumber(String number, User viewer) {
        if (number == null) return null;
        String n = number.replace("+", "").trim();
        if (n.length() == 10 && !n.startsWith("1")) n = "1" + n;
        for (User u : users) {
            if (n.equals(u.number) || n.equals(u.smsDID) || n.equals(u.vmBox)) return u;
            if (viewer != null && u.accountPK.equals(viewer.accountPK) && !u.extension.isEmpty() && n.equals(u.extension)) return u;
            if (u.number.contains(",") && n.equals(u.number.replace(",", "x"))) return u;
        }
        return null;
    }

    public synchronized List<User> usersOfAccount(String accountPK) {
        List<User> list = new ArrayList<>();
        for (User u : users) if (u.accountPK.equals(accountPK)) list.add(u);
        return list;
    }
}
