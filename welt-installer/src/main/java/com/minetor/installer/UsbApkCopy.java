/*
 * Runs a backend shell script that copies a planned APK from USB into the staging directory, then
 * hashes the copy to confirm it. Output must contain exactly one marker line; the fallback marker
 * yields false, and ambiguous output or a digest mismatch throws.
 */
package com.minetor.installer;

import java.io.IOException;

/**
 * Copies an APK from a USB medium into the staging directory through a backend shell script.
 */
final class UsbApkCopy {
    private static final String COPIED = "WELT_USB_APK_COPIED";
    private static final String FALLBACK = "WELT_USB_APK_FALLBACK";

    interface Backend {
        String run(String command) throws Exception;

        String hash(String path) throws Exception;
    }

    private UsbApkCopy() { }

    /** Accepts only a flat APK package filename with the planned digest. */
    static boolean eligible(PayloadPlan.Resource resource) {
        // The filename pattern admits no slash, so the file lands directly in dir: "app-1.2.apk"
        // passes, "sub/app.apk" fails.
        return resource != null
                && PayloadPlan.isApk(resource.id)
                && resource.file != null
                && resource.file.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,180}\\.apk")
                && !resource.file.contains("..")
                && resource.sha256 != null
                && resource.sha256.matches("[0-9a-f]{64}");
    }

    /**
     * True means a verified copy is available. False means the resource is not eligible
     * or the script reported a fallback; throwing means the result is ambiguous or unverified.
     */
    static boolean tryCopy(String dir, PayloadPlan.Resource resource, Backend backend)
            throws Exception {
        if (!eligible(resource)) return false;
        if (dir == null || !dir.matches("/data/local/tmp/welt-installer-[A-Za-z0-9-]+"))
            throw new IOException("Некорректный каталог подготовки APK");
        String output = backend.run("sh " + quote(dir + "/scripts/usb-apk-copy.sh")
                + " " + quote(dir) + " " + quote(resource.file)
                + " " + quote(resource.sha256));
        int copied = 0;
        int fallback = 0;
        if (output != null) {
            for (String line : output.replace("\r", "").split("\n")) {
                if (line.equals(COPIED)) copied++;
                if (line.equals(FALLBACK)) fallback++;
            }
        }
        // Zero markers, a repeated marker, or one of each all throw; output holding both marker
        // lines gives a sum of 2.
        if (copied + fallback != 1)
            throw new IOException("Копирование APK с флешки не вернуло однозначный результат");
        if (fallback == 1) return false;
        String path = dir + "/" + resource.file;
        // The backend hash must equal the planned lowercase hex digest exactly; a null or
        // differing result throws.
        if (!resource.sha256.equals(backend.hash(path)))
            throw new IOException("Контрольная сумма APK после копирования с флешки не совпадает: "
                    + resource.file);
        return true;
    }

    private static String quote(String value) {
        // Each inner quote becomes close-quote, double-quoted quote, reopen, so the shell reads
        // one literal word: it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
