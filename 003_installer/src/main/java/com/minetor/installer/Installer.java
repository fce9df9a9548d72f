/*
 * The install run's shared pieces: the Observer through which the audit, the report and the run
 * tell the screen what they do, the SHA-256 used to check every payload, and the Russian name of
 * each step.
 */
package com.minetor.installer;

import java.io.File;

final class Installer {
    interface Observer {
        void log(String message);
        void progress(int done, int total, String label);
    }

    /** Lowercase hex SHA-256 of the whole file. */
    static String hash(File file) throws Exception {
        return InstallationAudit.hash(file);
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
