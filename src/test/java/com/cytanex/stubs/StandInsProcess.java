package com.cytanex.stubs;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in servers (com.cytanex.stubs.StandIns) as a child JVM when the push socket's
 * address is not listening yet, so a plain `mvn test` has them. Each test JVM that uses them
 * leaves a lease (a file named by its process id) in stand-ins-leases in the temp directory; the
 * stand-ins end once no such process is alive. Their output goes to stand-ins.log there.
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
        File leases = new File(System.getProperty("java.io.tmpdir"), "stand-ins-leases");
        leases.mkdirs();
        final File lease = new File(leases, ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        if (lease.createNewFile()) Runtime.getRuntime().addShutdownHook(new Thread(lease::delete));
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
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", cp, "com.cytanex.stubs.StandIns", dir, leases.getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "stand-ins.log")));
        Process process = pb.start();
        // Another test JVM may have started them meanwhile: then this child ends, theirs serves.
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!process.isAlive() && !listening()) throw new IllegalStateException("stand-ins exited: see stand-ins.log in " + System.getProperty("java.io.tmpdir"));
            Thread.sleep(100);
        }
    }
}
