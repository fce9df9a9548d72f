/*
 * Tracks a two-stage backup, first to the ГУ and then to a local copy, as flags that only ever
 * move forward, and turns the furthest stage reached into a user-facing message. Each step checks
 * the flag left by the previous step and throws IllegalStateException when called out of order.
 */
package com.minetor.installer;

/** Единый итог шагов: beginRemote → confirmRemote → beginLocal → confirmLocal. */
public final class BackupStatus {
    private final String localPlace;
    private String disabledReason;
    private String remoteDirectory;
    private String localDirectory;
    private boolean remoteStarted;
    private boolean remoteComplete;
    private boolean localStarted;
    private boolean localVerified;
    public BackupStatus(String localPlace) { this.localPlace = localPlace; }
    /**
     * Disabling is allowed only before either stage has begun. Once a reason is set, beginRemote
     * always throws and describe returns that reason instead of any stage message.
     */
    public void disabled(String reason) {
        if (remoteStarted || localStarted) throw new IllegalStateException("Резервное копирование уже начиналось");
        disabledReason = reason;
    }
    public boolean remoteStarted() { return remoteStarted; }
    public boolean remoteComplete() { return remoteComplete; }
    public boolean localStarted() { return localStarted; }
    public boolean localVerified() { return localVerified; }
    public void beginRemote(String directory) {
        // A whitespace-only directory counts as missing. A second call also throws, so the remote
        // stage can start only once per instance.
        if (disabledReason != null || remoteStarted || directory == null || directory.trim().isEmpty()) throw new IllegalStateException("Неверное начало резервного копирования");
        remoteDirectory = directory; remoteStarted = true;
    }
    public void confirmRemote() { if (!remoteStarted) throw new IllegalStateException("Резервное копирование на ГУ не запускалось"); remoteComplete = true; }
    public void beginLocal(String directory) {
        // The local stage requires a confirmed remote copy, not just a started one, and it can
        // also start only once.
        if (!remoteComplete || localStarted || directory == null || directory.trim().isEmpty()) throw new IllegalStateException("Копия ГУ не подтверждена");
        localDirectory = directory; localStarted = true;
    }
    public void confirmLocal() { if (!remoteComplete || !localStarted) throw new IllegalStateException("Локальная копия не подготовлена"); localVerified = true; }
    /**
     * The checks run from the latest stage back to the earliest, so only the most advanced state
     * is reported. For example, after beginRemote("/x") and confirmRemote(), localStarted is
     * false, so the remoteComplete branch returns a message naming /x.
     */
    public String describe() {
        if (disabledReason != null) return disabledReason;
        if (localVerified) return "Резервная копия " + localPlace + " сохранена и проверена: " + localDirectory + ".";
        if (localStarted) return "Локальный комплект возврата " + localPlace + " не прошёл полную проверку. Каталог подготовки: " + localDirectory + ". Исходная копия на ГУ: " + remoteDirectory + ".";
        if (remoteComplete) return "Резервная копия создана на ГУ: " + remoteDirectory + ". Проверенная копия " + localPlace + " ещё не готова.";
        if (remoteStarted) return "Создание резервной копии на ГУ не подтверждено. Рабочий каталог: " + remoteDirectory + ". Проверенная копия " + localPlace + " отсутствует.";
        return "В этой попытке резервная копия ещё не создавалась; системные изменения не начинались.";
    }
}
