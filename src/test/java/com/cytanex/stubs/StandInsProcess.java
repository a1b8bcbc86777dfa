package com.cytanex.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in servers (com.cytanex.stubs.StandIns) as a child JVM of the test JVM when
 * the push socket's address is not listening yet, so a plain `mvn test` has them; the child ends
 * with the test JVM. Its output goes to stand-ins.log in the temp directory.
 */
public final class StandInsProcess {

    private StandInsProcess() {
    }

    static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.10.2", 5569), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void ensureRunning() throws Exception {
        if (listening()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String dir = System.getProperty("stubs.dir", "stubs/server");
        // The test class path, plus where the stand-ins and Gson come from (in case java.class.path
        // only names a launcher jar).
        String cp = System.getProperty("java.class.path");
        for (String resource : new String[] {"com/cytanex/stubs/StandIns.class", "com/google/gson/Gson.class"}) {
            String url = ClassLoader.getSystemResource(resource).toString();
            cp += File.pathSeparator + (url.startsWith("jar:file:") ? url.substring(9, url.indexOf("!/"))
                    : url.substring(5, url.length() - resource.length()));
        }
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", cp, "com.cytanex.stubs.StandIns", dir);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stand-ins.log"));
        final Process process = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!process.isAlive()) throw new IllegalStateException("stand-ins exited: see stand-ins.log in " + System.getProperty("java.io.tmpdir"));
            Thread.sleep(100);
        }
    }
}
