package com.cytanex.android.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytanex.R;
import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.android.util.EncryptorTripleDes;
import com.cytanex.sip.Base64;
import com.cytanex.stubs.StandInsProcess;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app's server protocols against the stand-ins, with the app's own pieces (LoginDatas,
 * EncryptorTripleDes + sip.Base64 command lines, the BKS trust store res/raw/bbtelsbc_client),
 * the host names mapped by stubs/server/hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServerProtocolTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    private static int post(String user, String password, StringBuilder body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://pushapp.voip.example:5569/login").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"userID\":\"" + user + "\",\"password\":\"" + password + "\",\"loginEnv\":\"PROD\"}").getBytes("UTF-8"));
        int code = c.getResponseCode();
        if (code == 200) body.append(new String(readAll(c.getInputStream()), StandardCharsets.UTF_8));
        return code;
    }

    @Test
    public void loginAnswersTheAccountOr401() throws Exception {
        StringBuilder body = new StringBuilder();
        assertEquals(200, post("bob@acme.example", "bob-pass", body));
        LoginDatas datas = new Gson().fromJson(body.toString(), LoginDatas.class);
        assertEquals(EAccountType.CENTREX, datas.getAccountType());
        assertEquals("102@7001", datas.getVmBox());
        assertEquals(401, post("bob@acme.example", "wrong", new StringBuilder()));
    }

    /** Opens the push socket as PushAppHelper.sendToServerSSL does and sends one command line. */
    private static SSLSocket push(String command) throws Exception {
        char[] password = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        KeyStore keystore = KeyStore.getInstance("BKS");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.bbtelsbc_client)) {
            keystore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        Socket plain = new Socket();
        plain.setSoTimeout(5000);
        plain.connect(new InetSocketAddress("host-prod.example", 5569), 5000);
        SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(plain, "host-prod.example", 5569, true);
        socket.startHandshake();
        socket.getOutputStream().write((Base64.encodeBytes(new EncryptorTripleDes().encrypt(command), false) + "\r\n").getBytes());
        socket.getOutputStream().flush();
        return socket;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String command(String command) throws Exception {
        try (SSLSocket s = push(command)) {
            return new String(readAll(s.getInputStream()), StandardCharsets.UTF_8).trim();
        }
    }

    @Test
    public void pushCommandIsAnsweredFromTheUsersConversations() throws Exception {
        String id = command("conversation opendirectmessage dev-a 101@7001 102");
        assertTrue(id.startsWith("c"));
        assertEquals(id, command("conversation opendirectmessage dev-a 101@7001 5145550600,102"));
        assertTrue(command("conversation gettimelinefeeds dev-a 101@7001").contains(id + "|Bob Tremblay|5145550600,102|DIRECT|"));
        assertTrue(command("conversation opendirectmessage dev-a 999@9999 102").startsWith("error"));
        assertTrue(command("ucaascontext gettimelinefeeds dev-j 1001@7003 1001").contains("|Bob Roe|1002|UCaaS_Personal|"));
    }

    @Test
    public void uploadedFileDownloadsWithTheSameBytes() throws Exception {
        String conv = command("conversation opendirectmessage dev-c 15145550642@7002 5145550600,101");
        byte[] data = new byte[70000];
        new Random(7).nextBytes(data);
        String name = (System.currentTimeMillis() / 1000) + "_15145550642_abcde.file0";
        try (SSLSocket s = push("leavemessage dev-c 15145550642@7002 " + conv)) {
            InputStream in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n' && c != -1; ) line.append((char) c);
            assertEquals("OK", line.toString());
            OutputStream out = s.getOutputStream();
            out.write((name + "|" + data.length + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.flush();
        }
        Thread.sleep(300);
        // Ada, the other member, fetches the attachment by name: "name|size\n\n" then the bytes.
        byte[] reply;
        try (SSLSocket s = push("getmessagefile dev-a 101@7001 " + conv + " " + name)) {
            reply = readAll(s.getInputStream());
        }
        String header = name + "|" + data.length + "\n\n";
        assertEquals(header, new String(reply, 0, header.length(), StandardCharsets.UTF_8));
        assertArrayEquals(data, Arrays.copyOfRange(reply, header.length(), reply.length));
    }

    /** An AS+ call as RESTFulHelper.queryASPlus authenticates it. */
    private static HttpURLConnection asPlus(String method, String path, String password) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://asplus.example/srv/ws/v5/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(
                ("15145550642;YOUR_PROD_USER_CODE:" + password + ";YOUR_PROD_PASS_CODE").getBytes("UTF-8"), false));
        return c;
    }

    @Test
    public void restSettingsReadWriteAndRefuseWrongPassword() throws Exception {
        String raw = "pstn/15145550642/account?view=raw&fmt=xml&loc=en-CA";
        HttpURLConnection get = asPlus("GET", raw, "carol-pass");
        assertEquals(200, get.getResponseCode());
        assertTrue(new String(readAll(get.getInputStream()), "UTF-8").contains("<setting name=\"telRingCount\" value=\""));
        String rings = String.valueOf(2 + new Random().nextInt(8));
        HttpURLConnection put = asPlus("PUT", "pstn/15145550642/account?fmt=xml&loc=en-CA", "carol-pass");
        put.setDoOutput(true);
        put.getOutputStream().write(("telRingCount=" + rings + "&telDoNotDisturb=true").getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
        String after = new String(readAll(asPlus("GET", raw, "carol-pass").getInputStream()), "UTF-8");
        assertTrue(after.contains("name=\"telRingCount\" value=\"" + rings + "\"") && after.contains("name=\"telDoNotDisturb\" value=\"true\""));
        assertEquals(401, asPlus("GET", raw, "wrong").getResponseCode());
    }
}
