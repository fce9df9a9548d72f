/*
 * On the stand-in unit: an earlier failed rootfs upload whose stage is still on the unit
 * stops a reboot, and the return to a session's backup from the screen (the test JVM runs inside
 * welt-phone, see stubs/test.sh).
 */
package com.minetor.installer;

import static com.minetor.installer.MainActivityTest.screen;
import static com.minetor.installer.MainActivityTest.status;
import static com.minetor.installer.MainActivityTest.until;
import static com.minetor.installer.MainActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupRecoveryTest {
    private AdbClient adb;

    @Before public void connect() throws Exception {
        adb = new AdbClient(Files.createTempDirectory("keys").toFile());
        adb.connect(AdbClientUnitTest.UNIT);
    }

    @After public void close() throws Exception {
        adb.close();
    }

    private String boot() throws Exception {
        adb.close();
        adb.connect(AdbClientUnitTest.UNIT);
        return adb.checked("cat /proc/sys/kernel/random/boot_id");
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A 0.3.0 session that ended in the rootfs failure, its stage still on the unit, blocks the reboot. */
    @Test public void earlierFailedRootfsUploadBlocksTheReboot() throws Exception {
        String unit = adb.checked("getprop ro.serialno").trim();
        String fingerprint = adb.checked("getprop ro.build.fingerprint").trim();
        String stage = "/data/local/tmp/welt-installer-" + "0123456789abcdef".repeat(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File session = new File(InstallerTest.session(activity).getParentFile(), "1000000000000");
        assertTrue(session.mkdir());
        Files.write(new File(session, "backup.tar").toPath(), new byte[1024]);
        write(new File(session, "restore.sh"), "#!/system/bin/sh\n");
        write(new File(session, "backup.device-id"), unit + "\n");
        write(new File(session, "backup.fingerprint"), fingerprint + "\n");
        String at = "2025-03-01 10:00:00.000 +0300 [pool-1-thread-1] ";
        write(new File(session, "install.log"), at + "INSTALL BEGIN v0.3.0 ГУ 10.77.0.2; выбрано: [adb-autostart]\n"
                + at + "INSTALL FAILED: java.io.IOException: WELT_REBOOT_BLOCKED: Установка adb-autostart остановлена: WELT_REBOOT_BLOCKED: WELT_STEP_BEGIN step=adb-autostart\n"
                + "WELT_ERROR: The rootfs remount was not visible in every required namespace\n"
                + "WELT_STEP_EXIT step=adb-autostart status=1\n"
                + "Сессия: " + session.getAbsolutePath() + "; stage=" + stage + "\n");
        write(new File(session, "session.json"), new JSONObject().put("installerVersion", "0.3.0").put("deviceId", unit)
                .put("fingerprint", fingerprint).put("localSessionPath", session.getAbsolutePath()).put("remoteStagingPath", stage)
                .put("remoteBackupPath", stage + "/backups/backup.tar").put("backupVerified", true)
                .put("backupSha256", Installer.hash(new File(session, "backup.tar")))
                .put("restoreSha256", Installer.hash(new File(session, "restore.sh"))).toString());
        adb.checked("mkdir -p " + stage + " && touch " + stage + "/rootfs.reboot-check");
        String boot = boot();
        try {
            String message = InstallerTest.install(activity, false, "Русский язык", "Не делать резервную");
            assertTrue(message, message.contains("Проверка прежней незавершённой установки: " + stage));
            assertTrue(message, message.contains("Перезагрузка остановлена проверкой безопасности"));
            assertEquals(boot, boot());
        } finally {
            adb.checked("rm -r " + stage);
        }
    }

    /** Picks the session on the screen's list of backups and returns the unit to it. */
    private static String restore(MainActivity activity, File session) throws Exception {
        view(screen(activity), EditText.class, "IP-адрес").setText(AdbClientUnitTest.UNIT);
        status(activity).setText("");
        view(screen(activity), Button.class, "Вернуть ГУ из резервной копии").performClick();
        until(() -> view(screen(activity), Button.class, session.getName()) != null);
        view(screen(activity), Button.class, session.getName()).performClick();
        until(() -> status(activity).getText().toString().startsWith("Итог: "), 600);
        return status(activity).getText().toString();
    }

    /** Install carservice and the locale, a return refused for another unit, then the return. */
    @Test public void returnsTheUnitToTheSessionsBackup() throws Exception {
        String carservice = adb.checked("sha256sum /system/bin/carservice"), locale = adb.checked("getprop persist.sys.locale");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = InstallerTest.install(activity, false, "Служба CarService", "Русский язык");
        assertTrue(message, message.contains("Установка завершена."));
        File session = InstallerTest.session(activity);
        String boot = boot(), installed = adb.checked("sha256sum /system/bin/carservice");
        assertFalse(installed.equals(carservice));

        File id = new File(session, "backup.device-id");
        String unit = new String(Files.readAllBytes(id.toPath()), StandardCharsets.UTF_8);
        write(id, "other-unit\n");
        message = restore(Robolectric.buildActivity(MainActivity.class).setup().get(), session);
        assertTrue(message, message.contains("Возврат не выполнен") && message.contains("Резервная копия принадлежит другой ГУ или прошивке"));
        assertEquals(boot, boot());
        assertEquals(installed, adb.checked("sha256sum /system/bin/carservice"));

        write(id, unit);
        MainActivity returning = Robolectric.buildActivity(MainActivity.class).setup().get();
        message = restore(returning, session);
        assertEquals("Итог: Возврат из резервной копии завершён.", message);
        assertFalse(boot.equals(boot()));
        assertEquals(carservice, adb.checked("sha256sum /system/bin/carservice"));
        assertEquals(locale, adb.checked("getprop persist.sys.locale"));
        assertTrue(InstallerTest.journal(returning).stream().anyMatch(line -> line.endsWith("] RESTORE END")));
    }
}
