/*
 * The install run's shared pieces: the Observer through which the audit, the report and the run
 * tell the screen what they do, the SHA-256 used to check every payload, and the Russian name of
 * each step.
 */
package com.minetor.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class Installer {
    interface Observer {
        void log(String message);
        void progress(int done, int total, String label);
    }

    /** Lowercase hex SHA-256 of the whole file. */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format(Locale.US, "%02x", value & 0xff));
        return result.toString();
    }

    static String stepName(String id) {
        switch (id) {
            case "whitelist": return "Разрешение установки приложений (whitelist)";
            case "adb-autostart": return "Автозапуск ADB";
            case "launcher": return "Лаунчер";
            case "systemui": return "Системный интерфейс";
            case "vehicle": return "Приложение автомобиля";
            case "settings": return "Настройки";
            case "dvr": return "Видеорегистратор";
            case "carservice": return "Служба CarService";
            case "time": return "Синхронизация времени";
            case "locale": return "Русский язык системы";
            case "timezone": return "Часовой пояс";
            case "assistant": return "Голосовой ассистент";
            case "radio": return "Радио";
            case "open-headunit": return "Open HeadUnit";
            case "mic-gain": return "Усиление микрофона";
            case "hide-apps": return "Скрытие лишних приложений";
            case "hide-activation": return "Скрытие активации";
            case "my-apps": return "Мои приложения с USB";
            case InstallOptions.CLEAN: return "Очистить /data/local/tmp";
            case InstallOptions.SKIP_BACKUP: return "Не делать резервную копию";
            default: return id;
        }
    }
}
