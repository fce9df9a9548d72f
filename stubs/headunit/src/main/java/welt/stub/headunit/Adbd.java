/*
 * Stands in for the car head unit's adbd (ADB over TCP, port 5555) and its boot sequence. It runs
 * inside the unit's namespaces (see unit.sh), so every path here is the unit's own.
 */
package welt.stub.headunit;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Adbd {
    static final Path PROPERTIES = Paths.get("/data/property");
    static final Path BOOT_ID = Paths.get("/proc/sys/kernel/random/boot_id");
    static final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    /** True after root: until the next reboot; shells then run as uid 0 instead of 2000. */
    static volatile boolean root;
    private static int bootCount;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        boot();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("adbd listening on " + port);
            for (;;) {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Connection connection = new Connection(socket);
                // A reboot in progress (it holds the lock) finishes before a new transport starts.
                synchronized (Adbd.class) { connections.add(connection); }
                new Thread(connection, "adb-" + socket.getRemoteSocketAddress()).start();
            }
        }
    }

    static String property(String key) {
        try { return Files.readString(PROPERTIES.resolve(key)).trim(); } catch (IOException e) { return ""; }
    }

    /** New boot id, sys.boot_completed removed, system_server started, boot_completed=1 after 3 s. */
    static synchronized void boot() throws IOException {
        root = false;
        int boot = ++bootCount;
        Files.writeString(BOOT_ID, UUID.randomUUID() + "\n");
        Files.deleteIfExists(PROPERTIES.resolve("sys.boot_completed"));
        new ProcessBuilder("/system/bin/system_server", "100000000")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        new Thread(() -> {
            try {
                Thread.sleep(3000);
                synchronized (Adbd.class) {
                    if (boot == bootCount) Files.writeString(PROPERTIES.resolve("sys.boot_completed"), "1\n");
                }
            } catch (Exception e) { e.printStackTrace(); }
        }).start();
        System.out.println("boot " + boot + " " + Files.readString(BOOT_ID).trim());
    }

    /** Drops every connection, kills every process but PID 1 and this one, then boots again. */
    static synchronized void reboot() {
        try {
            for (Connection c : connections) c.drop();
            long self = ProcessHandle.current().pid();
            for (int pass = 0; pass < 3; pass++) {
                ProcessHandle.allProcesses().filter(p -> p.pid() != 1 && p.pid() != self)
                        .forEach(ProcessHandle::destroyForcibly);
                Thread.sleep(100);
            }
            boot();
        } catch (Exception e) { e.printStackTrace(); }
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
