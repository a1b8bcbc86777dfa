package com.cytanex.stubs;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts every stand-in server the app talks to, on the loopback addresses of stubs/server/hosts:
 * login (HTTPS 127.0.10.1:5569), push command socket (TLS 127.0.10.2:5569), UDP echo
 * (127.0.10.2:19980-20000), AS+ REST (HTTPS 127.0.10.3:443), UCaaS REST (HTTPS 127.0.10.4:443)
 * and SIP (UDP 127.0.10.5:5065).
 * Run: java -cp <classes + gson> com.cytanex.stubs.StandIns [stubs/server directory]
 */
public class StandIns {

    public static final String LOGIN_IP = "127.0.10.1";
    public static final String PUSH_IP = "127.0.10.2";
    public static final String ASPLUS_IP = "127.0.10.3";
    public static final String UCAAS_IP = "127.0.10.4";
    public static final String SIP_IP = "127.0.10.5";
    public static final int PORT = 5569;
    static final char[] STORE_PASSWORD = "stubpass".toCharArray();

    /** TLS of all stand-ins: certs/server.p12 (made by certs/make-certs.sh). */
    public static SSLContext serverTls(Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("certs").resolve("server.p12"))) {
            ks.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) watchLeases(new java.io.File(args[1]));
        try {
            start(args);
        } catch (Exception e) {
            // e.g. an address already in use: no half-started stand-ins are left running
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void start(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server").toAbsolutePath();
        SSLContext tls = serverTls(dir);
        StubState state = StubState.load(dir.resolve("seed.json"));
        new LoginServer(state, tls).start(InetAddress.getByName(LOGIN_IP), PORT);
        UdpEcho.start(InetAddress.getByName(PUSH_IP), 19980, 20000);
        AsPlusServer asPlus = new AsPlusServer(state, tls);
        asPlus.start(InetAddress.getByName(ASPLUS_IP), 443);
        asPlus.mount(UCaaSServer.start(tls, new java.net.InetSocketAddress(UCAAS_IP, 443), dir.resolveSibling("ucaas-seed.json").toFile()));
        SipServer.start(InetAddress.getByName(SIP_IP), 5065, dir.resolveSibling("sip-seed.json").toFile(), state);
        // The push socket last: once it listens, all the stand-ins are up (StandInsProcess waits for it).
        new PushServer(state, tls).start(InetAddress.getByName(PUSH_IP), PORT);
        System.out.println("Stand-in servers ready");
    }

    /**
     * Started by the tests (StandInsProcess) with a lease directory: each test JVM that uses the
     * stand-ins leaves a file named by its process id there. They run while one of those
     * processes is alive (several test JVMs may share them), then end.
     */
    static void watchLeases(final java.io.File dir) {
        Thread t = new Thread(() -> {
            while (true) {
                boolean alive = false;
                java.io.File[] leases = dir.listFiles();
                for (java.io.File lease : leases == null ? new java.io.File[0] : leases) {
                    if (new java.io.File("/proc/" + lease.getName()).exists()) alive = true;
                    else lease.delete();
                }
                if (!alive) System.exit(0);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "lease-watch");
        t.setDaemon(true);
        t.start();
    }
}
