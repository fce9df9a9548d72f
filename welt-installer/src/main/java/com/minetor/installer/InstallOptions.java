/*
 * Turns a set of selected option names into an install plan. Every choice except skip-backup
 * becomes an action, and every action except clean-tmp also becomes a component, in the set's
 * iteration order.
 */
package com.minetor.installer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

final class InstallOptions {
    static final String CLEAN = "clean-tmp";
    static final String SKIP_BACKUP = "skip-backup";
    final LinkedHashSet<String> components = new LinkedHashSet<>();
    final LinkedHashSet<String> actions = new LinkedHashSet<>();
    final boolean cleanDataLocalTmp;
    final boolean skipBackup;

    /**
     * Fails when neither a component nor cleanup is chosen, or when skip-backup is combined with
     * adb-autostart. For example, {clean-tmp, skip-backup} yields actions [clean-tmp], no
     * components, and cleanOnly true.
     */
    InstallOptions(Set<String> selected) throws IOException {
        cleanDataLocalTmp = selected.contains(CLEAN);
        skipBackup = selected.contains(SKIP_BACKUP);
        for (String item : selected) {
            if (!item.equals(SKIP_BACKUP)) {
                actions.add(item);
                if (!item.equals(CLEAN)) components.add(item);
            }
        }
        if (components.isEmpty() && !cleanDataLocalTmp) throw new IOException("Выберите хотя бы один компонент или очистку /data/local/tmp");
        if (skipBackup && components.contains("adb-autostart")) throw new IOException("Автозапуск ADB требует полной резервной копии. Снимите «Не делать резервную копию» или этот компонент.");
    }

    /**
     * True when the only requested work is clearing /data/local/tmp.
     */
    boolean cleanOnly() { return cleanDataLocalTmp && components.isEmpty(); }

    static String cleanWarning() {
        return "На выбранной ГУ будут удалены ВСЕ файлы и папки внутри /data/local/tmp, включая прежние установочные файлы, резервные копии, скрипты восстановления и журналы. Удалённые данные нельзя вернуть этой операцией. Локальные копии на телефоне сохранятся.";
    }

    static String noBackupWarning() {
        return "Резервная копия исходных файлов и настроек НЕ будет создана. Автоматический откат и комплект восстановления для этой установки будут недоступны. После записи вернуть прежнее состояние средствами этой сессии будет невозможно. Разрешение установки приложений должно быть уже включено: изменение или исправление whitelist требует обычной резервной копии.";
    }
}
