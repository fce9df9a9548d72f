/*
 * Describes a failed or interrupted device process as an IOException whose message starts with
 * MARKER. The exit field prefers a signal status reported in the output over the given code.
 * Static helpers classify outputs and steps. retry allows repeats of the listed read-only steps
 * only after code 137 or 143, and mustPreserve reports whether a cause chain holds any of these
 * failures or marker messages.
 */
package com.minetor.installer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProcessFailure extends IOException {
    public static final String MARKER = "WELT_PROCESS_INTERRUPTED";
    public static final String HOME_UNCONFIRMED_MARKER = "WELT_HOME_UNCONFIRMED";
    public static final String POST_BOOT_MARKER = "WELT_POSTBOOT_CHECK_FAILED";

    public final String operation;
    public final int exit;
    public final String output;
    /**
     * In this class mayHaveChanged only picks between the two message texts.
     */
    public final boolean mayHaveChanged;
    public final boolean helperRetriesExhausted;

    public ProcessFailure(String operation, int exit, String output, boolean mayHaveChanged, Throwable cause) {
        super(MARKER + ": операция «" + operation + "» прервана на ГУ" + signalDescription(signalStatus(exit, output)) + ". "
                + (mayHaveChanged
                ? "Результат изменения не подтверждён. Автоповтор, автовозврат и перезагрузка остановлены; рабочий каталог ГУ сохранён для проверки."
                : "Проверка не завершена. Автовозврат и перезагрузка остановлены; рабочий каталог ГУ сохранён для проверки."), cause);
        this.operation = operation;
        // Stores the signal-adjusted code, so the field matches the code shown in the message.
        this.exit = signalStatus(exit, output);
        this.output = output == null ? "" : output;
        this.mayHaveChanged = mayHaveChanged;
        // Set when the output itself contains MARKER; retry then refuses another attempt.
        this.helperRetriesExhausted = this.output.contains(MARKER);
    }

    static String signalDescription(int exit) {
        if (exit == 137) return " (SIGKILL, код 137)";
        if (exit == 143) return " (SIGTERM, код 143)";
        // Codes 129–192 other than 137 and 143 get a generic signal note; all other codes get
        // none.
        if (exit >= 129 && exit <= 192) return " (сигнал, код " + exit + ")";
        return "";
    }

    /** Prefers a signal status reported on a marker line over the given exit code. */
    static int signalStatus(int exit, String output) {
        // The alternation accepts status 129–192 only: 12[9], then 1[3-8][0-9] for 130–189, then
        // 19[0-2]. Example: exit 1 with a line "WELT_PROCESS_INTERRUPTED ... status=143" returns
        // 143. The pattern is compiled on every call.
        Matcher matcher = Pattern
                .compile("(?m)^" + MARKER + "\\b[^\\r\\n]*\\bstatus=(1[3-8][0-9]|12[9]|19[0-2])\\b")
                .matcher(output == null ? "" : output);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : exit;
    }

    public static boolean interrupted(int exit, String output) {
        // With null output, only a code in 129–192 counts.
        return (exit >= 129 && exit <= 192) || (output != null && output.contains(MARKER));
    }

    /** Matches only a whole WELT_LOGCAT_BEGIN marker line. */
    static boolean hasCrashLog(String output) {
        return Pattern
                .compile("(?m)^WELT_LOGCAT_BEGIN(?: [^\\r\\n]*)?\\r?$")
                .matcher(output == null ? "" : output).find();
    }

    public static boolean readOnlyStep(String step) {
        return step.equals("whitelist-check") || step.equals("reboot-check")
                || step.equals("plan-space") || step.equals("carservice-verify")
                || step.equals("mic-gain-verify") || step.equals("assistant-verify")
                || step.equals("open-headunit-verify") || step.equals("hide-apps-verify")
                || step.equals("hide-activation-verify") || step.equals("adb-autostart-verify");
    }

    /**
     * Every condition must hold: a listed step, no exhausted helper retries, attempt below 3, and
     * a stored exit of 137 or 143.
     */
    public static boolean retry(ProcessFailure failure, String step, int attempt) {
        return readOnlyStep(step)
                && !failure.helperRetriesExhausted
                && attempt < 3
                && (failure.exit == 137 || failure.exit == 143);
    }

    public static boolean mustPreserve(Throwable error) {
        Throwable current = error;
        // The depth cap of 32 bounds the walk on cyclic or very long chains. Because && binds
        // tighter than ||, any ProcessFailure matches whatever its message.
        for (int depth = 0; current != null && depth < 32; depth++, current = current.getCause()) {
            if (current instanceof ProcessFailure || current.getMessage() != null
                    && (current.getMessage().contains(MARKER)
                    || current.getMessage().contains(POST_BOOT_MARKER)
                    || current.getMessage().contains(HOME_UNCONFIRMED_MARKER))) return true;
        }
        return false;
    }
}
