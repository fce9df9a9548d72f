/*
 * The app's start against the stand-ins: the update server (stubs/web) at vendor.example and the
 * head unit at 10.77.0.2; the test JVM runs inside welt-phone (stubs/test.sh).
 */
package com.minetor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final File WEB = new File("../stubs/web");

    static void web(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", new File(WEB, "web.sh").getPath()));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** Runs the main looper until condition holds, for at most 30 s. */
    static void until(BooleanSupplier condition) throws Exception {
        until(condition, 30);
    }

    static void until(BooleanSupplier condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static ViewGroup screen(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static <T extends View> T view(ViewGroup parent, Class<T> type, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                T inner = view((ViewGroup) child, type, text);
                if (inner != null) return inner;
            } else if (type.isInstance(child) && (((TextView) child).getText().toString().contains(text)
                    || String.valueOf(((TextView) child).getHint()).contains(text))) {
                return type.cast(child);
            }
        }
        return null;
    }

    static TextView status(MainActivity activity) {
        return (TextView) screen(activity).getChildAt(0);
    }

    /** Journal opened, update check, a verified offer shown once, a changed download refused. */
    @Test public void startJournalAndUpdateOffer() throws Exception {
        web("start", "0.6.0");
        ActivityController<MainActivity> current = Robolectric.buildActivity(MainActivity.class).setup();
        File session = new File(current.get().getFilesDir(), "sessions").listFiles()[0];
        assertTrue(Files.readAllLines(new File(session, "install.log").toPath()).get(0).contains("WELT Installer 0.6.0 · приложение открыто"));
        until(() -> status(current.get()).getText().toString().equals("Проверка обновления: установлена актуальная версия"));
        current.pause().stop().destroy();

        web("start", "0.7.0");
        ActivityController<MainActivity> newer = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().contains("0.7.0"));
        newer.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        newer.pause().stop().destroy();

        File apk = new File(WEB, "target/web/releases-0.7.0/WeltInstaller-android-0.7.0.apk");
        byte[] changed = Files.readAllBytes(apk.toPath());
        changed[0] ^= 1;
        Files.write(apk.toPath(), changed);
        ActivityController<MainActivity> refused = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> status(refused.get()).getText().toString().contains("Контрольная сумма обновления не совпадает"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        refused.pause().stop().destroy();
        web("stop");
    }

    /** The scan finds the unit, which can be picked; a typed invalid address is refused. */
    @Test public void scanFindsUnitAndRefusesBadAddress() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup screen = screen(activity);
        view(screen, Button.class, "Найти ГУ").performClick();
        until(() -> view(screen, Button.class, AdbClientUnitTest.UNIT) != null);
        view(screen, Button.class, AdbClientUnitTest.UNIT).performClick();
        EditText address = view(screen, EditText.class, "IP-адрес");
        assertEquals(AdbClientUnitTest.UNIT, address.getText().toString());
        address.setText("999.1.1.1");
        view(screen, EditText.class, "Команда").setText("id -u");
        view(screen, Button.class, "Выполнить").performClick();
        assertEquals("Неверный IP-адрес ГУ", address.getError().toString());
        assertNull(view(screen, TextView.class, "Выполняется"));
    }

    /** The root console gets root on an unrooted unit; an empty command is refused. */
    @Test public void rootConsoleOnUnrootedUnit() throws Exception {
        try (AdbClient adb = new AdbClient(Files.createTempDirectory("keys").toFile())) {
            AdbClientUnitTest.connectBooted(adb);
            adb.reboot();
            AdbClientUnitTest.connectBooted(adb);
            assertEquals("2000", adb.checked("id -u").trim());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup screen = screen(activity);
        view(screen, EditText.class, "IP-адрес").setText(AdbClientUnitTest.UNIT);
        view(screen, Button.class, "Выполнить").performClick();
        until(() -> view(screen, TextView.class, "Введите команду для ГУ") != null);
        view(screen, EditText.class, "Команда").setText("id -u");
        view(screen, Button.class, "Выполнить").performClick();
        until(() -> view(screen, TextView.class, "Код выхода: 0\n0") != null);
    }
}
