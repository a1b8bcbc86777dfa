package com.cytanex.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the AS+ REST service (/srv/ws/v5): device provisioning, account settings, company
 * directory, 911 locations, the user's other phone numbers (OPN) and their validation jobs,
 * contact upload. Basic auth "<phone>;<app user code>:<web password>;<app pass code>"; 401 when
 * it names no account or the password is wrong, 404 for what does not exist.
 */
public class AsPlusServer {
    static final String PREFIX = "/srv/ws/v5/";
    /** The app's user and pass codes (prod and dev pairs of RESTFulHelper). */
    static final String[][] APP_CODES = {{"YOUR_PROD_USER_CODE", "YOUR_PROD_PASS_CODE"}, {"YOUR_DEV_USER_CODE", "YOUR_DEV_PASS_CODE"}};

    private final StubState state;
    private final SSLContext tls;
    /** OPN validation jobs: id -> user, number, label, code, state. */
    private final Map<String, Map<String, Object>> jobs = new HashMap<>();
    private final Random random = new Random();

    public AsPlusServer(StubState state, SSLContext tls) {
        this.state = state;
        this.tls = tls;
    }

    public void start(InetAddress ip, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        mount(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Serves /srv/ws/v5 on a server: its own, and the UCaaS one (RESTFulHelper.setUcaasEnv points
     * the same AS+ calls at the UCaaS host for UCaaS accounts).
     */
    public void mount(HttpsServer server) {
        server.createContext("/srv/ws/v5", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                LoginServer.reply(ex, 400, "text/plain", "error: " + e);
            }
        });
    }

    /** Splits on the first ':' then on the first unescaped ';' of each side; undoes "\;" and "\\". */
    static String[] credentials(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String text = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = text.indexOf(':');
        if (colon < 0) return null;
        String[] left = splitEscaped(text.substring(0, colon)), right = splitEscaped(text.substring(colon + 1));
        if (left.length != 2 || right.length != 2) return null;
        return new String[] {left[0], left[1], right[0], right[1]};
    }

    static String[] splitEscaped(String s) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) cur.append(s.charAt(++i));
            else if (c == ';') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        parts.add(cur.toString());
        return parts.toArray(new String[0]);
    }

    /** The account the credentials name: "<ext>@<company>", the phone number, or the e-mail. */
    StubState.User authenticate(HttpExchange ex) {
        String[] c = credentials(ex.getRequestHeaders().getFirst("Authorization"));
        if (c == null) return null;
        boolean app = false;
        for (String[] codes : APP_CODES) app |= codes[0].equals(c[1]) && codes[1].equals(c[3]);
        if (!app) return null;
        synchronized (state) {
            for (StubState.User u : state.users) {
                boolean named = c[0].equals(u.extension + "@" + u.mainAccountNumber) || c[0].equals(u.number)
                        || c[0].equalsIgnoreCase(u.userID);
                if (named && u.password.equals(c[2])) return u;
            }
        }
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            try {
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                q.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        return q;
    }

    static String settingsXml(Map<String, String> settings) {
        StringBuilder b = new StringBuilder("<settings>\n");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String v = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            b.append("<setting name=\"").append(e.getKey()).append("\" value=\"").append(v).append("\"/>\n");
        }
        return b.append("</settings>\n").toString();
    }

    Map<String, String> raw(StubState.User u) {
        Map<String, String> s = new LinkedHashMap<>(u.settings);
        if (u.accountType.equals("ucaas")) {
            s.put("callerId", u.mainAccountNumber);
            s.put("extension", u.extension);
        }
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> q = query(rawQuery);
        String body = new String(LoginServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        StubState.User user = authenticate(ex);
        if (user == null) {
            LoginServer.reply(ex, 401, "text/xml", "<error name=\"unauthorized\"/>\n");
            return;
        }
        String[] p = path.substring(PREFIX.length()).split("/");
        synchronized (state) {
            if (p[0].equals("pstn") && p.length >= 3) {
                pstn(ex, method, user, p, q, body);
            } else if (p[0].equals("accounts") && p.length >= 3) {
                if (!p[1].equals(user.accountPK)) LoginServer.reply(ex, 404, "text/plain", "no account " + p[1]);
                else accounts(ex, method, user, p, q, body);
            } else if (p[0].equals("jobs") && p.length == 3) {
                job(ex, method, user, p[1], p[2], query(body));
            } else {
                LoginServer.reply(ex, 404, "text/plain", "no resource " + path);
            }
        }
    }

    /** pstn/<phone>/account, pstn/<company>/account/users/x<ext>, and pstn/<company>/apps. */
    void pstn(HttpExchange ex, String method, StubState.User user, String[] p, Map<String, String> q, String body) throws IOException {
        boolean mine;
        if (p.length >= 5 && p[2].equals("account") && p[3].equals("users")) {
            mine = p[1].equals(user.mainAccountNumber) && p[4].equals("x" + user.extension);
        } else if (p[2].equals("apps")) {
            mine = user.userID.equalsIgnoreCase(q.get("user"));
        } else {
            mine = p[1].equals(user.number);
        }
        if (!mine) {
            LoginServer.reply(ex, 404, "text/plain", "no such line");
            return;
        }
        if (method.equals("GET")) {
            LoginServer.reply(ex, 200, "text/xml", settingsXml(raw(user)));
        } else if (method.equals("PUT")) {
            Map<String, String> form = query(body);
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getKey().startsWith("telRingCount") && !e.getValue().matches("[0-9]+")) {
                    LoginServer.reply(ex, 400, "text/plain", "Invalid value for " + e.getKey() + ": " + e.getValue());
                    return;
                }
            }
            for (Map.Entry<String, String> e : form.entrySet()) {
                // The account keeps the language as "lang" (read back as preferredLanguage).
                String key = e.getKey().equals("preferredLanguage") ? "lang" : e.getKey();
                if (e.getValue().equals("-") || e.getValue().isEmpty()) user.settings.remove(key);
                else user.settings.put(key, e.getValue());
            }
            LoginServer.reply(ex, 200, "text/xml", settingsXml(raw(user)));
        } else {
            LoginServer.reply(ex, 405, null, "");
        }
    }

    /** accounts/<pk>/users (directory), /alis (911), /opns and /users/x<ext>/opns (+ /jobs). */
    void accounts(HttpExchange ex, String method, StubState.User user, String[] p, Map<String, String> q, String body) throws IOException {
        String what = p[2];
        int next = 3;
        if (what.equals("users") && p.length > 4) {
            if (!p[3].equals("x" + user.extension)) {
                LoginServer.reply(ex, 404, "text/plain", "no user " + p[3]);
                return;
            }
            what = p[4];
            next = 5;
        }
        if (what.equals("users") && method.equals("GET")) {
            Map<String, Object> dir = new LinkedHashMap<>();
            for (StubState.User u : state.usersOfAccount(user.accountPK)) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("ext", u.extension);
                e.put("givenName", u.firstName);
                e.put("familyName", u.lastName);
                if ("opns".equals(q.get("include"))) e.put("opns", u.opns);
                dir.put(u.vmBox, e);
            }
            LoginServer.reply(ex, 200, "application/json", new Gson().toJson(dir));
        } else if (what.equals("alis")) {
            if (user.alis == null) {
                LoginServer.reply(ex, 404, "text/plain", "no 911 locations");
                return;
            }
            if (method.equals("PUT")) {
                boolean known = false;
                for (Map<String, String> a : user.alis.list) known |= a.get("id").equals(q.get("current"));
                if (!known) {
                    LoginServer.reply(ex, 400, "text/plain", "unknown location " + q.get("current"));
                    return;
                }
                user.alis.current = q.get("current");
            }
            StringBuilder b = new StringBuilder("<alis current=\"" + user.alis.current + "\">\n");
            for (Map<String, String> a : user.alis.list)
                b.append("<ali id=\"").append(a.get("id")).append("\" caption=\"").append(a.get("caption")).append("\"/>\n");
            LoginServer.reply(ex, 200, "text/xml", b.append("</alis>\n").toString());
        } else if (what.equals("opns") && p.length > next && p[next].equals("jobs") && method.equals("POST")) {
            Map<String, String> form = query(body);
            String pn = form.get("phoneNo");
            if (pn == null || !pn.matches("[0-9]{10,11}")) {
                LoginServer.reply(ex, 400, "text/plain", "invalid phoneNo");
                return;
            }
            String id = String.valueOf(jobs.size() + 1);
            Map<String, Object> job = new HashMap<>();
            job.put("user", user);
            job.put("pn", pn.length() == 10 ? "1" + pn : pn);
            job.put("label", form.get("label") == null ? "" : form.get("label"));
            jobs.put(id, job);
            ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host") + PREFIX + "jobs/" + id);
            LoginServer.reply(ex, 201, "text/plain", "");
        } else if (what.equals("opns") && method.equals("GET")) {
            Map<String, Object> r = new HashMap<>();
            r.put("opns", user.opns);
            LoginServer.reply(ex, 200, "application/json", new Gson().toJson(r));
        } else {
            LoginServer.reply(ex, 404, "text/plain", "no resource " + what);
        }
    }

    /** jobs/<id>/challenge (places the "call": the code is printed), /verification (answer=), /action (commit). */
    void job(HttpExchange ex, String method, StubState.User user, String id, String step, Map<String, String> form) throws IOException {
        Map<String, Object> job = jobs.get(id);
        if (job == null || job.get("user") != user) {
            LoginServer.reply(ex, 404, "text/plain", "no job " + id);
        } else if (step.equals("challenge") && method.equals("POST")) {
            String code = String.format("%04d", random.nextInt(10000));
            job.put("code", code);
            System.out.println("AS+ OPN challenge: call to " + job.get("pn") + " says code " + code);
            LoginServer.reply(ex, 200, "text/plain", "true");
        } else if (step.equals("verification") && method.equals("PUT")) {
            boolean ok = job.get("code") != null && job.get("code").equals(form.get("answer"));
            if (ok) job.put("verified", Boolean.TRUE);
            LoginServer.reply(ex, ok ? 200 : 406, "text/plain", ok ? "verified" : "wrong code");
        } else if (step.equals("action") && method.equals("POST")) {
            if (job.get("verified") == null) {
                LoginServer.reply(ex, 409, "text/plain", "not verified");
                return;
            }
            int pk = 1;
            for (StubState.User u : state.users)
                for (Map<String, String> o : u.opns) pk = Math.max(pk, Integer.parseInt(o.get("pk")) + 1);
            Map<String, String> opn = new LinkedHashMap<>();
            opn.put("pk", String.valueOf(pk));
            opn.put("label", (String) job.get("label"));
            opn.put("pn", (String) job.get("pn"));
            user.opns.add(opn);
            jobs.remove(id);
            LoginServer.reply(ex, 200, "text/plain", "");
        } else {
            LoginServer.reply(ex, 405, null, "");
        }
    }
}
