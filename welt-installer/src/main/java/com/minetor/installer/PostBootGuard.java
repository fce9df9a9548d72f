/*
 * Pins which head unit, firmware, model and boot a shell session is talking to, and checks later
 * output against that record. COMMAND prints six WELT_POSTBOOT_ key=value lines, and values parses
 * them. capture builds an Identity from a baseline run after confirming UID 0. Identity.require
 * then reruns the same validate on later output, so a different device, a reboot, an unfinished
 * boot or a non-root shell all throw Uncertain.
 */
package com.minetor.installer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class PostBootGuard {
    /**
     * The unit id is ro.serialno unless that is empty, "unknown" or 0123456789ABCDEF, in which
     * case secure android_id is used; the boot line comes from the kernel's per-boot random id.
     */
    static final String COMMAND = "_welt_unit=$(getprop ro.serialno); "
            + "case \"$_welt_unit\" in ''|unknown|0123456789ABCDEF) _welt_unit=$(settings get secure android_id);; esac; "
            + "printf 'WELT_POSTBOOT_UNIT=%s\\nWELT_POSTBOOT_FINGERPRINT=%s\\n"
            + "WELT_POSTBOOT_MODEL=%s\\nWELT_POSTBOOT_BOOT=%s\\n"
            + "WELT_POSTBOOT_READY=%s\\nWELT_POSTBOOT_UID=%s\\n' "
            + "\"$_welt_unit\" \"$(getprop ro.build.fingerprint)\" \"$(getprop ro.product.model)\" "
            + "\"$(cat /proc/sys/kernel/random/boot_id)\" \"$(getprop sys.boot_completed)\" "
            + "\"$(id -u)\"";

    static final class Identity {
        final String unit;
        final String fingerprint;
        final String model;
        final String boot;
        Identity(String unit, String fingerprint, String model, String boot) {
            this.unit = unit;
            this.fingerprint = fingerprint;
            this.model = model;
            this.boot = boot;
        }
        void require(String output) throws IOException {
            if (!"0".equals(validate(output, unit, fingerprint, model, boot))) {
                throw new PostBootVerification.Uncertain("UID0 не подтверждён после переподключения");
            }
        }
    }

    /**
     * Splits at the first '=', so a value may itself contain '='; lines without the prefix are
     * ignored. A prefixed line with no '=' (index -1) or a repeated key throws, since put then
     * returns the earlier value.
     */
    private static Map<String, String> values(String output) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (String line : output.replace("\r", "").split("\n")) {
            if (!line.startsWith("WELT_POSTBOOT_")) continue;
            int separator = line.indexOf('=');
            if (separator < 1 || result.put(line.substring(0, separator),
                    line.substring(separator + 1)) != null) {
                throw new PostBootVerification.Uncertain(
                        "Неоднозначная проверка устройства после загрузки");
            }
        }
        return result;
    }

    static Identity capture(String baseline, String unit, String fingerprint,
                            String model) throws IOException {
        Map<String, String> values = values(baseline);
        // Only the model may fall back to the baseline; the boot id always comes from it, while
        // unit and fingerprint must be supplied and are checked against it.
        String resolvedModel = model != null ? model : values.get("WELT_POSTBOOT_MODEL");
        String boot = values.get("WELT_POSTBOOT_BOOT");
        // Validate with the same model that will be pinned in the identity.
        if (!"0".equals(validate(baseline, unit, fingerprint, resolvedModel, boot))) {
            throw new PostBootVerification.Uncertain("UID0 не подтверждён перед передачей");
        }
        return new Identity(unit, fingerprint, resolvedModel, boot);
    }

    /**
     * Since every expected value comes from the baseline itself, validate can fail here only on
     * missing or malformed fields, an unfinished boot, or a UID other than 0.
     */
    static Identity capture(String baseline) throws IOException {
        Map<String, String> values = values(baseline);
        return capture(baseline, values.get("WELT_POSTBOOT_UNIT"),
                values.get("WELT_POSTBOOT_FINGERPRINT"), values.get("WELT_POSTBOOT_MODEL"));
    }

    static String validate(String output, String unit, String fingerprint, String model,
                           String boot) throws IOException {
        Map<String, String> values = values(output);
        // Expected values are checked before any comparison, so an empty expectation always
        // throws; the boot id must be exactly 36 hex digits or dashes.
        if (unit == null || unit.isEmpty() || fingerprint == null || fingerprint.isEmpty()
                || model == null || model.isEmpty() || boot == null
                || !boot.matches("[a-fA-F0-9-]{36}")) {
            throw new PostBootVerification.Uncertain(
                    "Нет исходных данных для проверки ГУ после загрузки");
        }
        if (!unit.equals(values.get("WELT_POSTBOOT_UNIT"))
                || !fingerprint.equals(values.get("WELT_POSTBOOT_FINGERPRINT"))
                || !model.equals(values.get("WELT_POSTBOOT_MODEL"))) {
            // Another unit or firmware is answering.
            throw new PostBootVerification.Uncertain(
                    "После подключения отвечает другая ГУ или прошивка; "
                            + "повторные изменения запрещены");
        }
        if (!boot.equals(values.get("WELT_POSTBOOT_BOOT"))) {
            // The boot id must still be the one that was captured.
            throw new PostBootVerification.Uncertain(
                    "Идентификатор уже подтверждённой загрузки изменился; повторные изменения запрещены");
        }
        if (!"1".equals(values.get("WELT_POSTBOOT_READY"))) {
            // The same boot must report sys.boot_completed=1.
            throw new PostBootVerification.Uncertain(
                    "Завершение подтверждённой загрузки больше не подтверждается");
        }
        String actualUid = values.get("WELT_POSTBOOT_UID");
        // Only digits pass, e.g. "0" or "2000"; require and capture accept only the exact string
        // "0", so "00" also fails there.
        if (actualUid == null || !actualUid.matches("[0-9]+")) {
            throw new PostBootVerification.Uncertain(
                    "Не подтверждён UID ADB после загрузки");
        }
        // The caller decides what a non-zero UID means.
        return actualUid;
    }
}
