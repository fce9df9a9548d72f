/*
 * Runs one shell command over an AdbClient session opened with the given key file, but only after
 * the session is confirmed to run as uid 0. If the first id -u check fails, it asks adbd for root
 * and polls by reconnecting, and the command never runs unless root is confirmed.
 */
package com.minetor.installer;

import java.io.File;
import java.io.IOException;

public final class RootConsole {
    static final int OUTPUT_LIMIT = 256 * 1024;
    private final File keys;

    public RootConsole(File keys) { this.keys = keys; }

    /** Выполняет команду на ГУ от root через ADB на порту 5555. */
    public AdbClient.ShellResult execute(String address, String command) throws Exception {
        return execute(address, 5555, command);
    }

    AdbClient.ShellResult execute(String address, int port, String command) throws Exception {
        // Blank or null commands fail before any connection is made.
        if (command == null || command.trim().isEmpty()) throw new IOException("Введите команду для ГУ");
        try (AdbClient client = new AdbClient(keys)) {
            client.connect(address, port, 15000);
            client.setReadTimeout(15000);
            AdbClient.ShellResult r = client.shell("id -u", 4096);
            // A non-zero exit and any output other than 0 both count as not root.
            if (r.exit != 0 || !"0".equals(r.output.trim())) {
                // A failure of the root request is ignored, because the polling below alone
                // decides.
                try { client.requestRoot(); } catch (IOException ignored) {}
                boolean ok = false;
                // adbd перезапускается с root; переподключаемся до 30 с, пока id -u не вернёт 0
                long deadline = System.nanoTime() + 30_000_000_000L;
                while (System.nanoTime() < deadline) {
                    Thread.sleep(1000);
                    // A failed attempt closes the client so the next pass connects anew.
                    try {
                        client.connect(address, port, 4000);
                        client.setReadTimeout(4000);
                        r = client.shell("id -u", 4096);
                        if (r.exit == 0 && "0".equals(r.output.trim())) { ok = true; break; }
                    } catch (IOException ignored) { try { client.close(); } catch (IOException ignoredAgain) {} }
                }
                if (!ok) throw new IOException("Root-доступ на ГУ не подтверждён. Команда не запускалась.");
            }
            client.setReadTimeout(60_000);
            return client.shell(command, OUTPUT_LIMIT, 120_000);
        }
    }
}
