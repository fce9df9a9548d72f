/*
 * The recovery patch's copy, apply, return and cleanup from the screen on the stand-in
 * unit's partitions (the test JVM runs inside welt-phone, see stubs/test.sh).
 */
package com.minetor.installer;

import static com.minetor.installer.MainActivityTest.screen;
import static com.minetor.installer.MainActivityTest.status;
import static com.minetor.installer.MainActivityTest.until;
import static com.minetor.installer.MainActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Presses the installer screen's buttons and checks the result on the unit itself, pulling raw
 * partitions over a separate adb connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentalPatchTest {
    /**
     * The three partitions the recovery patch writes; each must differ after apply and match its
     * before image after return.
     */
    private static final String[] PARTITIONS = {"rootfs", "rootfsb", "reserved"};
    private AdbClient adb;
    private MainActivity activity;

    /**
     * The test's own AdbClient inspects the unit; typing the unit address into the screen's IP
     * field makes every button act on the same unit.
     */
    @Before public void connect() throws Exception {
        adb = new AdbClient(Files.createTempDirectory("keys").toFile());
        adb.connect(AdbClientUnitTest.UNIT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(screen(activity), EditText.class, "IP-адрес").setText(AdbClientUnitTest.UNIT);
    }

    @After public void close() throws Exception {
        adb.close();
    }

    /**
     * Clearing the status first makes until wait for this click's result line rather than one left
     * from an earlier click.
     */
    private String click(String button) throws Exception {
        status(activity).setText("");
        view(screen(activity), Button.class, button).performClick();
        until(() -> status(activity).getText().toString().startsWith("Итог: "), 900);
        return status(activity).getText().toString();
    }

    /**
     * Pulls the whole block device into a new temp file and returns all of its bytes for a
     * byte-for-byte comparison.
     */
    private byte[] partition(String name) throws Exception {
        File local = File.createTempFile(name, ".img");
        adb.pull("/dev/block/by-name/" + name, local);
        return Files.readAllBytes(local.toPath());
    }

    @Test public void copiesAppliesReturnsAndCleansUpTheRecoveryPatch() throws Exception {
        // Listing taken before the refused copy, to show it leaves no new stage behind.
        String stages = adb.checked("ls /data/local/tmp");
        // Fills /data up to about 300 MiB of free space: df's second row, fourth column, is free
        // KiB; with 2,000,000 KiB free the file gets 2,048,000,000 − 314,572,800 = 1,733,427,200
        // bytes.
        adb.checked("fallocate -l $(($(df -k /data | awk 'NR == 2 { print $4 }') * 1024 - 300 * 1048576)) /data/welt-fill");
        try {
            // The screen's space check must refuse the copy before writing anything.
            assertTrue(click("копия и применение").contains("На ГУ недостаточно места для экспериментальной копии: свободно "));
        } finally {
            // In finally so the filler goes even if the assertion fails, leaving room for the real
            // copy below.
            adb.checked("rm /data/welt-fill");
        }
        assertEquals(stages, adb.checked("ls /data/local/tmp"));

        // The same button, now with enough space, must finish with the verify marker.
        assertEquals("Итог: Экспериментальный патч применён и проверен: WELT_EXPERIMENTAL_OK action=verify patch=recovery",
                click("копия и применение"));
        File session = InstallerTest.session(activity);
        List<String> names = new ArrayList<>();
        // The exported archive sits in the app's external files directory, named after the session
        // directory.
        try (ZipFile zip = new ZipFile(new File(activity.getExternalFilesDir(null), "experimental-recovery-" + session.getName() + ".zip"))) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Exactly 16 entries; the next line names the ones the checks below depend on.
        assertEquals(16, names.size());
        assertTrue(names.containsAll(List.of("session.json", "install.log", "experimental/plan.txt", "experimental/backup/reserved.before.img")));
        File experimental = new File(session, "experimental");
        for (String name : PARTITIONS) {
            // expected starts as a copy of the saved before image, and each plan line for this
            // partition is applied to it.
            byte[] before = Files.readAllBytes(new File(experimental, "backup/" + name + ".before.img").toPath()), expected = before.clone();
            for (String line : Files.readAllLines(new File(experimental, "plan.txt").toPath())) {
                // A plan line reads "partition offset length": length bytes from the start of that
                // partition's patch file are copied to offset.
                String[] write = line.split(" ");
                if (!write[0].equals(name)) continue;
                byte[] patch = Files.readAllBytes(new File(experimental, name + ".patch.bin").toPath());
                System.arraycopy(patch, 0, expected, Integer.parseInt(write[1]), Integer.parseInt(write[2]));
            }
            // The live partition must equal the before image with the patch applied.
            assertArrayEquals(name, expected, partition(name));
            // The plan must change each of the three partitions; otherwise the restore check below
            // would prove nothing.
            assertFalse(name, Arrays.equals(before, expected));
        }

        assertEquals("Итог: Разделы возвращены из экспериментальной копии: WELT_EXPERIMENTAL_OK action=restore patch=recovery",
                click("Экспериментальный патч: вернуть"));
        for (String name : PARTITIONS) {
            // Every partition must again equal its before image byte for byte.
            assertArrayEquals(name, Files.readAllBytes(new File(experimental, "backup/" + name + ".before.img").toPath()), partition(name));
        }
        assertEquals("Итог: Экспериментальная копия удалена с ГУ: WELT_EXPERIMENTAL_OK action=cleanup patch=recovery",
                click("удалить копию с ГУ"));
        // The session records where the copy lives on the unit, which is then checked for the
        // experimental directory.
        String stage = new JSONObject(new String(Files.readAllBytes(new File(session, "session.json").toPath()))).getString("remoteStagingPath");
        assertEquals("no", adb.checked("[ -e " + stage + "/experimental ] && echo yes || echo no").trim());
    }
}
