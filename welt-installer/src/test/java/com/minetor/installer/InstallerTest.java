/*
 * Installs through the app's screen on the stand-in unit, with the report server
 * of stubs/web (the test JVM runs inside welt-phone, see stubs/test.sh).
 */
package com.minetor.installer;

import static com.minetor.installer.MainActivityTest.screen;
import static com.minetor.installer.MainActivityTest.until;
import static com.minetor.installer.MainActivityTest.view;
import static com.minetor.installer.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    static final File REPORTS = new File(MainActivityTest.WEB, "target/web/reports");
    private AdbClient adb;

    @Before public void connect() throws Exception {
        web("start", "0.6.0");
        adb = new AdbClient(Files.createTempDirectory("keys").toFile());
        adb.connect(AdbClientUnitTest.UNIT);
    }

    @After public void close() throws Exception {
        adb.close();
        web("stop");
    }

    /** Checks the unit on a new screen, ticks the given choices, installs and returns the install's log. */
    static String install(MainActivity activity, boolean consent, String... choices) throws Exception {
        ViewGroup screen = screen(activity);
        view(screen, EditText.class, "IP-адрес").setText(AdbClientUnitTest.UNIT);
        view(screen, Button.class, "Проверить компоненты").performClick();
        until(() -> view(screen, Button.class, "Установить выбранное") != null, 120);
        for (String choice : choices) view(screen, CheckBox.class, choice).setChecked(true);
        view(screen, CheckBox.class, "Отправить разработчику").setChecked(consent);
        TextView log = (TextView) screen.getChildAt(screen.indexOfChild(view(screen, Button.class, "Проверить компоненты")) + 3);
        log.setText("");
        view(screen, Button.class, "Установить выбранное").performClick();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        until(() -> MainActivityTest.status(activity).getText().toString().startsWith("Итог: "), 600);
        return log.getText().toString();
    }

    /** The newest session directory, the one of the newest activity. */
    static File session(MainActivity activity) {
        File[] sessions = new File(activity.getFilesDir(), "sessions").listFiles();
        Arrays.sort(sessions);
        return sessions[sessions.length - 1];
    }

    static List<String> journal(MainActivity activity) throws Exception {
        return Files.readAllLines(new File(session(activity), "install.log").toPath());
    }

    static String terminal(List<String> journal) {
        String last = "";
        for (String line : journal) if (line.matches(".* \\[pool-\\d+-thread-\\d+\\] INSTALL (BEGIN|END|FAILED).*")) last = line;
        return last;
    }

    /** Launcher, locale and carservice with backup and one verified reboot; then the two refusals. */
    @Test public void installsWithBackupAndRebootAndRefusesRootfsAndSpace() throws Exception {
        String boot = adb.checked("cat /proc/sys/kernel/random/boot_id");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = install(activity, false, "Лаунчер", "Русский язык", "Служба CarService");
        List<String> journal = journal(activity);
        assertTrue(message, terminal(journal).contains("INSTALL END"));
        assertTrue(message, message.contains("Установка завершена.\nРезервная копия на телефоне сохранена и проверена"));
        assertEquals(1, journal.stream().filter(line -> line.endsWith("Перезагрузка ГУ…")).count());
        assertTrue(journal.stream().anyMatch(line -> line.endsWith("Проверка после загрузки пройдена")));
        File session = session(activity);
        for (String name : new String[] {"backup.tar", "restore.sh", "session.json"}) assertTrue(name, new File(session, name).isFile());
        adb.close();
        adb.connect(AdbClientUnitTest.UNIT);
        assertFalse(boot.equals(adb.checked("cat /proc/sys/kernel/random/boot_id")));
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(InstallationAuditTest.PAYLOAD, "manifest.json").toPath()), StandardCharsets.UTF_8));
        InstallationAudit.Result after = InstallationAudit.check(activity, AdbClientUnitTest.UNIT, manifest, null);
        for (String id : new String[] {"launcher", "locale", "carservice"}) assertEquals(id, "current", after.states.get(id).status);

        message = install(Robolectric.buildActivity(MainActivity.class).setup().get(), false, "Автозапуск ADB");
        assertTrue(message, message.contains("изменение корневого раздела отменено до записи"));
        String stage = message.substring(message.indexOf("/data/local/tmp/welt-installer-")).split("\n")[0];
        assertEquals(stage, adb.checked("ls -d " + stage).trim());

        String stages = adb.checked("ls /data/local/tmp");
        adb.checked("fallocate -l $(($(df -k /data | awk 'NR == 2 { print $4 }') * 1024)) /data/welt-fill");
        try {
            message = install(Robolectric.buildActivity(MainActivity.class).setup().get(), false, "Видеорегистратор");
        } finally {
            adb.checked("rm /data/welt-fill");
        }
        assertTrue(message, message.contains("На ГУ недостаточно свободного места.\n/data: свободно 0,0 МиБ"));
        assertEquals(stages, adb.checked("ls /data/local/tmp"));
    }

    /** With consent the report server keeps one report with the unit's snapshot; without it nothing is sent. */
    @Test public void sendsTheReportOnlyWithConsent() throws Exception {
        int before = REPORTS.isDirectory() ? REPORTS.list().length : 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        install(activity, true, "Скрытие лишних", "Не делать резервную");
        File session = session(activity);
        String id = new String(Files.readAllBytes(new File(session, "telemetry-sent.txt").toPath()), StandardCharsets.UTF_8);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(REPORTS, id + ".json").toPath()), StandardCharsets.UTF_8));
        assertEquals(before + 1, REPORTS.list().length);
        assertEquals(adb.checked("cat /data/vehicle/vin").trim(), report.getJSONObject("vehicle").getString("vin"));
        assertEquals("success", report.getJSONObject("result").getString("status"));

        MainActivity silent = Robolectric.buildActivity(MainActivity.class).setup().get();
        install(silent, false, "Скрытие активации", "Не делать резервную");
        assertEquals(before + 1, REPORTS.list().length);
        assertFalse(new File(session(silent), "telemetry-sent.txt").exists());
    }
}
