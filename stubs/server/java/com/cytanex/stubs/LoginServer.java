package com.cytanex.stubs;

import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.LoginDatas;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the pushapp login service: HTTPS POST /login with the app's LoginInput as JSON
 * (userID + password, or signin2_id_token: a Google id token whose "email" claim names the
 * account). 200 + the account's LoginDatas JSON, or 401.
 */
public class LoginServer {
    private final StubState state;
    private final SSLContext tls;

    public LoginServer(StubState state, SSLContext tls) {
        this.state = state;
        this.tls = tls;
    }

    public void start(InetAddress ip, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/login", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, null, "");
            return;
        }
        StubState.User user = null;
        try {
            JsonObject in = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (in.has("signin2_id_token") && !in.get("signin2_id_token").isJsonNull()) {
                String email = emailOfIdToken(in.get("signin2_id_token").getAsString());
                if (email != null) user = state.userByGoogleEmail(email);
            } else if (in.has("userID") && in.has("password")) {
                StubState.User u = state.userByLogin(in.get("userID").getAsString());
                if (u != null && u.password.equals(in.get("password").getAsString())) user = u;
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", "bad request: " + e.getMessage());
            return;
        }
        if (user == null) {
            reply(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        reply(ex, 200, "application/json", new Gson().toJson(loginDatas(user)));
    }

    static LoginDatas loginDatas(StubState.User u) {
        LoginDatas d = new LoginDatas(EAccountType.valueOf(u.accountType.toUpperCase()), u.vmBox, u.sipPassword,
                u.sipFromUser, u.sipDomain, u.firstName, u.lastName, u.extension, u.mainAccountNumber,
                u.sipAuthUsername, u.smsEnabled, u.smsDID);
        d.companyID = u.companyID;
        return d;
    }

    /** The "email" claim of a JWT (header.payload.signature, base64url). */
    static String emailOfIdToken(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.has("email") ? claims.get("email").getAsString() : null;
    }
}
