package com.cytanex.stubs;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in servers (com.cytanex.stubs.StandIns) as a child JVM when the push socket's
 * address is not listening yet, so a plain `mvn test` has them. Each test JVM that uses them
 * leaves a lease (a file named by its process id) in stand-ins-leases in the temp directory. The
 * JVM that started them ends them when it exits, unless another live test JVM holds a lease (then
 * they end by themselves once none is left). Their output goes to stand-ins.log there.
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
        final File leases = new File(System.getProperty("java.io.tmpdir"), "stand-ins-leases");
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
        final Process process = pb.start();
        final String self = lease.getName();
        // At exit the child ends with this JVM, unless another live test JVM holds a lease on it
        // (then it ends by itself once none is left).
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            File[] others = leases.listFiles();
            for (File other : others == null ? new File[0] : others) {
                if (!other.getName().equals(self) && new File("/proc/" + other.getName()).exists()) return;
            }
            process.destroy();
            try {
                process.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // exiting anyway
            }
        }));
        // Another test JVM may have started them meanwhile: then this child ends, theirs serves.
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!process.isAlive() && !listening()) throw new IllegalStateException("stand-ins exited: see stand-ins.log in " + System.getProperty("java.io.tmpdir"));
            Thread.sleep(100);
        }
    }
}
