/*
 * Runs AdbClient against the head unit stand-in (stubs/headunit) at 10.77.0.2; the test JVM runs
 * inside the welt-phone namespace (stubs/net.sh up, stubs/headunit/unit.sh start).
 */
package com.minetor.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdbClientUnitTest {
    static final String UNIT = "10.77.0.2";
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Connects, retrying while the unit is rebooting, until sys.boot_completed is 1. */
    static void connectBooted(AdbClient adb) throws Exception {
        long deadline = System.nanoTime() + 20_000_000_000L;
        for (;;) {
            try {
                adb.connect(UNIT, 5555, 3000);
                if (adb.checked("getprop sys.boot_completed").trim().equals("1")) return;
            } catch (IOException notYet) {
                if (System.nanoTime() > deadline) throw notYet;
            }
            if (System.nanoTime() > deadline) fail("unit did not finish booting");
            Thread.sleep(500);
        }
    }

    private static String bootId(AdbClient adb) throws Exception {
        return adb.checked("cat /proc/sys/kernel/random/boot_id").trim();
    }

    @Test public void newKeyRebootAndRoot() throws Exception {
        File keys = temp.newFolder("keys");
        try (AdbClient adb = new AdbClient(keys)) {
            // A fresh key is offered as a public key and accepted; reconnects then sign with it.
            connectBooted(adb);
            String before = bootId(adb);
            adb.reboot();
            connectBooted(adb);
            assertNotEquals(before, bootId(adb));
            assertEquals("2000", adb.checked("id -u").trim());
            assertTrue(adb.requestRoot().contains("restarting adbd as root"));
            adb.connect(UNIT);
            assertEquals("0", adb.checked("id -u").trim());
        }
    }

    @Test public void longCommandAndFileRoundTrip() throws Exception {
        try (AdbClient adb = new AdbClient(temp.newFolder("keys"))) {
            adb.connect(UNIT);
            // Over 4 KiB, the command goes through the bootstrap shell's stdin.
            String command = "printf %s '" + "x".repeat(5000) + "' | wc -c; echo err >&2; exit 3";
            AdbClient.ShellResult result = adb.shell(command, 65536);
            assertEquals(3, result.exit);
            assertEquals("5000\nerr\n", result.output);

            byte[] data = new byte[200 * 1024];
            new Random(7).nextBytes(data);
            File local = temp.newFile("up.bin"), back = temp.newFile("down.bin");
            Files.write(local.toPath(), data);
            adb.push(local, "/data/local/tmp/welt-test.bin", null);
            adb.pull("/data/local/tmp/welt-test.bin", back);
            assertArrayEquals(data, Files.readAllBytes(back.toPath()));
            adb.checked("rm /data/local/tmp/welt-test.bin");
        }
    }

    @Test public void wrongPortFails() throws Exception {
        try (AdbClient adb = new AdbClient(temp.newFolder("keys"))) {
            adb.connect(UNIT, 5556, 3000);
            fail("connected to a closed port");
        } catch (IOException expected) {
            // Refused cleanly.
        }
    }
}
