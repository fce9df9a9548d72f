/*
 * Builds a Russian user-facing message for a failure caused by lack of space, or returns null when
 * the failure is not a clean space-deficit report. It walks the cause chain twice, following at
 * most 32 links each time. The first walk rejects the whole failure on any interruption, post-boot
 * or reboot-blocked marker. The second finds the first message that holds a SPACE_DEFICIT line.
 */
package com.minetor.installer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InstallSpaceFailure {
    private static final Pattern DEFICIT = Pattern.compile("(?m)^SPACE_DEFICIT data=([0-9]+) system=([0-9]+) data_free=([0-9]+) data_required=([0-9]+) system_free=([0-9]+) system_required=([0-9]+)\\r?$");

    static String description(Throwable failure) {
        int guard = 0;
        for (Throwable current = failure; current != null && guard++ < 32; current = current.getCause()) {
            String text = String.valueOf(current.getMessage());
            if (text.contains("WELT_PROCESS_INTERRUPTED") || text.contains("WELT_POSTBOOT_CHECK_FAILED")
                || text.contains("WELT_REBOOT_BLOCKED")) return null;
        }
        guard = 0;
        for (Throwable current = failure; current != null && guard++ < 32; current = current.getCause()) {
            // A null message becomes the text null and cannot match.
            Matcher match = DEFICIT.matcher(String.valueOf(current.getMessage()));
            if (match.find()) {
                // A number too large for a long makes the result null.
                long[] values = new long[6];
                for (int index = 0; index < values.length; index++) {
                    try { values[index] = Long.parseLong(match.group(index + 1)); }
                    catch (NumberFormatException ignored) { return null; }
                }
                // Reject repeated or inconsistent deficit reports
                if (match.find()
                    || values[0] != Math.max(0, values[3] - values[2])
                    || values[1] != Math.max(0, values[5] - values[4])
                    || values[0] == 0 && values[1] == 0) return null;
                return "На ГУ недостаточно свободного места.\n"
                    + partition("/data", values[2], values[3], values[0]) + "\n"
                    + partition("/system", values[4], values[5], values[1])
                    + "\n\nУменьшите число выбранных компонентов или освободите место на ГУ. Изменения системы не начинались.";
            }
        }
        return null;
    }

    /**
     * Converts bytes to MiB with one decimal under the Russian locale, so 1572864 bytes prints as
     * 1,5.
     */
    private static String partition(String name, long available, long required, long deficit) {
        return String.format(new Locale("ru", "RU"),
            "%s: свободно %.1f МиБ; требуется %.1f МиБ; не хватает %.1f МиБ.",
            name, available / 1_048_576.0, required / 1_048_576.0, deficit / 1_048_576.0);
    }
}
