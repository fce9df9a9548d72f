/*
 * Runs a status check of the installable components on a head unit over ADB and turns the audit
 * script's marker lines into per-component states plus a list of time zones. check connects,
 * confirms the same unit keeps answering and that the shell is root (asking adbd to restart as
 * root if not), and records a boot identity. It then copies the helper jar and scripts from app
 * assets, verifying each SHA-256 locally and again on the device, with syncConnected re-verifying
 * the device around every transfer. The script output goes through parseResult, which relies on
 * parse for the component lines. Remote and local temporary files are removed in finally, and any
 * failure yields all-unknown states with complete set to false.
 */
package com.minetor.installer;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
public final class InstallationAudit {
    private InstallationAudit() {}

    /**
     * The order here fixes the iteration order of every state map and the exact order in which
     * AuditProgress expects per-component markers; its length is the count parse requires before
     * it accepts the output.
     */
    private static final String[] IDS = {
            "whitelist", "adb-autostart", "launcher", "systemui", "vehicle",
            "settings", "dvr", "carservice", "time", "locale", "timezone",
            "assistant", "radio", "open-headunit", "mic-gain", "hide-apps",
            "hide-activation", "my-apps"
    };

    /**
     * Builds a new map on each call, with every id in IDS order marked "unknown", so callers never
     * share one mutable map; parse starts from it and check returns it on failure.
     */
    private static LinkedHashMap<String, State> unknown() {
        LinkedHashMap<String, State> result = new LinkedHashMap<>();
        for (String id : IDS) {
            result.put(id, new State(id, "unknown"));
        }
        return result;
    }

    /**
     * Strict: lines without the status prefix are skipped, but a line with the prefix that is
     * malformed, names an id not in IDS, repeats an id, or carries a status outside the four
     * allowed ones throws. For example "WELT_STATUS dvr current" splits into three parts and sets
     * dvr to current.
     */
    public static LinkedHashMap<String, State> parse(String output) throws IOException {
        if (output == null) {
            throw new IOException("Проверка компонентов не вернула результат");
        }
        LinkedHashMap<String, State> result = unknown();
        Set<String> seen = new HashSet<>();
        int complete = 0;
        // Stripping carriage returns lets CRLF output match the markers exactly.
        for (String raw : output.replace("\r", "").split("\n")) {
            if (raw.equals("WELT_STATUS_COMPLETE")) {
                complete++;
                continue;
            }
            if (!raw.startsWith("WELT_STATUS ")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "WELT_STATUS dvr current " yields four
            // parts and is rejected rather than being trimmed down to three and accepted.
            String[] parts = raw.split(" ", -1);
            // containsKey runs before seen.add, so an unknown id is never recorded, and add
            // returning false on a second occurrence makes a duplicate id throw.
            if (parts.length != 3 || !result.containsKey(parts[1]) || !seen.add(parts[1]) ||
                    (!parts[2].equals("current") && !parts[2].equals("not-current") &&
                            !parts[2].equals("unknown") && !parts[2].equals("unsupported"))) {
                throw new IOException("Неоднозначный результат проверки компонентов");
            }
            result.put(parts[1], new State(parts[1], parts[2]));
        }
        // Exactly one completion marker and one report for every id are required; a run reporting
        // 17 of the 18 ids throws even when the marker is present.
        if (complete != 1 || seen.size() != IDS.length) {
            throw new IOException("Проверка компонентов завершилась не полностью");
        }
        return result;
    }

    /**
     * explanation is chosen by precedence: my-apps always gets its own text whatever its status,
     * then unsupported, then current (with separate wording for ids where PayloadPlan.isApk is
     * true and for time), then not-current, and anything else gets the could-not-verify text.
     */
    public static final class State {
        public final String status;
        public final boolean current;
        public final boolean unsupported;
        public final String explanation;

        State(String id, String status) {
            this.status = status;
            current = "current".equals(status);
            unsupported = "unsupported".equals(status);
            explanation = "my-apps".equals(id)
                    ? "Каталог myapps проверяется при каждом запуске этого пункта; уже установленные пакеты будут пропущены"
                    : unsupported
                    ? "Несовместимо с этой версией прошивки или системного файла"
                    : current
                    ? (PayloadPlan.isApk(id)
                    ? "Текущая версия уже установлена"
                    : "time".equals(id)
                    ? "Уже применено: автоматическая синхронизация включена"
                    : "Уже применено")
                    : "not-current".equals(status)
                    ? "Изменение доступно для установки"
                    : "Не удалось достоверно проверить состояние";
        }
    }

    /**
     * The constructor is private, so complete is true for every Result built by parseResult and
     * false only for check's fallback after a caught exception.
     */
    public static final class Result {
        public final LinkedHashMap<String, State> states;
        public final List<String> timeZones;
        public final String currentTimeZone;
        public final boolean complete;

        private Result(LinkedHashMap<String, State> states, List<String> timeZones,
                       String currentTimeZone, boolean complete) {
            this.states = states;
            this.timeZones = timeZones;
            this.currentTimeZone = currentTimeZone;
            this.complete = complete;
        }
    }

    /**
     * When the device lists this zone, parseResult moves it to the front of the zone list.
     */
    static final String DEFAULT_TIME_ZONE = "Europe/Moscow";

    /**
     * Accepts a leading letter followed by name characters, then optional slash-separated
     * non-empty segments, up to 100 characters with no "..". "America/Argentina/Buenos_Aires"
     * passes, while "/etc/x" and "a//b" fail the pattern.
     */
    static boolean validTimeZone(String zone) {
        return zone != null && zone.length() <= 100 && !zone.contains("..") &&
                zone.matches("[A-Za-z][A-Za-z0-9_+.-]*(/[A-Za-z0-9_+.-]+)*");
    }

    /**
     * Component lines are parsed first, and that step throws if they are incomplete. Problems in
     * the time-zone section never throw: they only discard the zone list and the current zone,
     * while the component states are kept.
     */
    static Result parseResult(String output) throws IOException {
        LinkedHashMap<String, State> states = parse(output);
        int complete = 0;
        boolean invalid = false;
        String requested = "";
        Set<String> zones = new TreeSet<>();
        String current = null;
        for (String raw : output.replace("\r", "").split("\n")) {
            if (raw.startsWith("WELT_TIMEZONE ")) {
                String zone = raw.substring("WELT_TIMEZONE ".length());
                // A zone line after the completion marker, an invalid name, a duplicate, or a zone
                // beyond the first 1024 marks the section invalid; the size check runs before add,
                // so the 1025th zone is the first rejected.
                if (complete != 0 || !validTimeZone(zone) || zones.size() >= 1024 || !zones.add(zone)) {
                    invalid = true;
                }
            } else if (raw.equals("WELT_TIMEZONES_COMPLETE")) {
                if (complete != 0) invalid = true;
                complete++;
            } else if (raw.startsWith("WELT_CURRENT_TIMEZONE ")) {
                String zone = raw.substring("WELT_CURRENT_TIMEZONE ".length());
                // The current-zone line may appear anywhere in the output, but only once and only
                // with a valid name.
                if (!validTimeZone(zone) || current != null) invalid = true;
                else current = zone;
            }
        }
        if (complete != 1 || invalid) {
            return new Result(states, Collections.<String>emptyList(), null, true);
        }
        // The TreeSet already holds the zones in sorted order. For example, {Asia/Tokyo,
        // Europe/Moscow, UTC} becomes [Europe/Moscow, Asia/Tokyo, UTC] once the default is moved
        // to index 0.
        ArrayList<String> ordered = new ArrayList<>(zones);
        if (ordered.remove(DEFAULT_TIME_ZONE)) ordered.add(0, DEFAULT_TIME_ZONE);
        // A reported current zone that is not in the listed zones is reset to null, so
        // currentTimeZone is always an entry of timeZones or null.
        if (!zones.contains(current != null ? current : requested)) current = null;
        return new Result(states, Collections.unmodifiableList(ordered), current, true);
    }

    /**
     * Wraps a value in single quotes for sh; each embedded quote closes the quoting, emits a
     * double-quoted quote, and reopens, so it's becomes 'it'"'"'s'.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Every observer helper tolerates a null observer, so check can run without any UI attached.
     */
    private static void log(Installer.Observer observer, String message) {
        if (observer != null) observer.log(message);
    }

    private static String run(AdbClient adb, String command) throws Exception {
        return adb.checked(command);
    }

    /**
     * Reports a stage with zero counts; numbered progress comes only from AuditProgress.
     */
    private static void progress(Installer.Observer observer, String current) {
        if (observer != null) observer.progress(0, 0, "Проверка ГУ · " + current);
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, two per digest
     * byte, masking with 0xff so negative bytes do not print as sign-extended values.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format(Locale.US, "%02x", value & 0xff));
        return result.toString();
    }

    // Serial, ANDROID_ID and build fingerprint together identify the connected unit.
    private static String identity(AdbClient adb) throws Exception {
        // The three outputs are compared as one trimmed string, so any difference in serial,
        // ANDROID_ID or fingerprint counts as a different device.
        return run(adb, "getprop ro.serialno; settings get secure android_id; getprop ro.build.fingerprint").trim();
    }

    /**
     * Observers that implement ExceptionLog.Sink receive the Throwable itself; any other observer
     * gets the message followed by the error's string form.
     */
    private static void failure(Installer.Observer observer, String message, Throwable error) {
        if (observer instanceof ExceptionLog.Sink) ((ExceptionLog.Sink) observer).failure(message, error);
        else log(observer, message + ": " + error);
    }

    // When the client requires it, reconnects on port 5555 and checks that the
    // device still matches the identity captured before the transfers.
    private static void syncConnected(AdbClient adb, String host,
                                      PostBootGuard.Identity previous) throws Exception {
        // The probe below prints the same fields as the capture taken in check, so
        // previous.require can compare them. On any error the connection is closed, a close
        // failure is attached as suppressed, and the original exception is rethrown.
        if (!adb.needsVerifiedReconnect()) return;
        try {
            adb.connect(host, 5555, 6000);
            // An empty serial, "unknown", or the listed fixed serial value falls back to
            // ANDROID_ID as the unit value.
            AdbClient.ShellResult result = adb.shell(
                    "_welt_unit=$(getprop ro.serialno); case \"$_welt_unit\" in ''|unknown|"
                            + "0123456789ABCDEF) _welt_unit=$(settings get secure android_id);; esac; "
                            + "printf 'WELT_POSTBOOT_UNIT=%s\\nWELT_POSTBOOT_FINGERPRINT=%s\\n"
                            + "WELT_POSTBOOT_MODEL=%s\\nWELT_POSTBOOT_BOOT=%s\\n"
                            + "WELT_POSTBOOT_READY=%s\\nWELT_POSTBOOT_UID=%s\\n' "
                            + "\"$_welt_unit\" \"$(getprop ro.build.fingerprint)\" "
                            + "\"$(getprop ro.product.model)\" "
                            + "\"$(cat /proc/sys/kernel/random/boot_id)\" "
                            + "\"$(getprop sys.boot_completed)\" \"$(id -u)\"", 65536, 6000);
            // Truncated output is rejected because partial fields could not be compared against
            // the captured identity.
            if (result.exit != 0 || result.truncated) {
                throw new IOException("Не подтверждена проверка соединения после передачи");
            }
            previous.require(result.output);
        } catch (Exception e) {
            try {
                adb.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    /**
     * Every Exception is caught, so callers always receive a Result: the parsed audit on success,
     * or all-unknown states with complete false.
     */
    public static Result check(Context context, String target, JSONObject manifest,
                               Installer.Observer observer) {
        // Random names keep separate runs apart on both the device and the local cache.
        String remoteDir = "/data/local/tmp/welt-audit-" + UUID.randomUUID().toString().replace("-", "");
        File localDir = new File(context.getCacheDir(), "audit-" + UUID.randomUUID().toString());
        ArrayList<File> localFiles = new ArrayList<>();
        ArrayList<String> remotePaths = new ArrayList<>();
        Result result;
        // This is set only after the remote mkdir command has returned, which is also after
        // postBoot is captured, so the cleanup in finally never calls syncConnected with a null
        // identity.
        boolean commandStarted = false;
        PostBootGuard.Identity postBoot = null;
        AdbClient adb = new AdbClient(new File(context.getFilesDir(), "adb-keys"));
        // Transfer diagnostics without a cause are logged as plain messages; those with a cause go
        // through failure.
        adb.setTransferDiagnostic(new AdbClient.TransferDiagnostic() {
            @Override
            public void event(String message, Throwable cause) {
                if (cause == null) log(observer, message);
                else failure(observer, message, cause);
            }
        });
        try {
            progress(observer, "подключение и проверка устройства");
            adb.connect(target);
            // Captured before any root restart so the check below can prove the same unit answered
            // after the reconnects.
            String unit = identity(adb);
            String root = run(adb, "id -u").trim();
            if (!"0".equals(root)) {
                // Ask adbd to restart as root and wait up to 30 s for a root shell.
                progress(observer, "проверка доступа");
                log(observer, "Проверка компонентов: запрос штатного ADB root");
                adb.requestRoot();
                adb.close();
                boolean restored = false;
                // Retries every 1.5 s for up to 30 s, roughly 20 attempts. A connect or command
                // error while adbd restarts closes the client and leads to another try.
                long deadline = System.currentTimeMillis() + 30000L;
                while (System.currentTimeMillis() < deadline) {
                    Thread.sleep(1500L);
                    try {
                        adb.connect(target);
                        root = run(adb, "id -u").trim();
                        if ("0".equals(root)) {
                            restored = true;
                            break;
                        }
                    } catch (Exception waitIgnored) {
                        adb.close();
                    }
                }
                if (!restored) {
                    throw new IOException("Штатный ADB root недоступен для полной проверки");
                }
            }
            if (!unit.equals(identity(adb))) {
                throw new IOException("Во время проверки ответило другое устройство");
            }
            // Capture the device's boot identity before any transfer.
            AdbClient.ShellResult early = adb.shell(
                    "_welt_unit=$(getprop ro.serialno); case \"$_welt_unit\" in ''|unknown|"
                            + "0123456789ABCDEF) _welt_unit=$(settings get secure android_id);; esac; "
                            + "printf 'WELT_POSTBOOT_UNIT=%s\\nWELT_POSTBOOT_FINGERPRINT=%s\\n"
                            + "WELT_POSTBOOT_MODEL=%s\\nWELT_POSTBOOT_BOOT=%s\\n"
                            + "WELT_POSTBOOT_READY=%s\\nWELT_POSTBOOT_UID=%s\\n' "
                            + "\"$_welt_unit\" \"$(getprop ro.build.fingerprint)\" "
                            + "\"$(getprop ro.product.model)\" "
                            + "\"$(cat /proc/sys/kernel/random/boot_id)\" "
                            + "\"$(getprop sys.boot_completed)\" \"$(id -u)\"", 65536, 6000);
            if (early.exit != 0 || early.truncated) {
                throw new IOException("Не прочитана исходная проверка устройства перед передачей");
            }
            // Every later syncConnected call compares the device against this snapshot.
            postBoot = PostBootGuard.capture(early.output);
            // mkdir fails if the directory already exists, so a new run never reuses an old
            // folder.
            if (!localDir.mkdir()) throw new IOException("Не удалось создать временную папку проверки");
            // umask 077 makes the new directories owner-only, and the second mkdir runs only if
            // the first one succeeded.
            run(adb, "umask 077; mkdir " + quote(remoteDir) + " && mkdir " + quote(remoteDir + "/scripts"));
            commandStarted = true;
            JSONArray files = manifest.getJSONArray("files");
            ArrayList<JSONObject> helpers = new ArrayList<>();
            // Exactly one helper entry is required, and it is placed first in the list, so the jar
            // is on the device and verified before any script needs it for hashing.
            for (int i = 0; i < files.length(); i++) {
                if (files.getJSONObject(i).getString("id").equals("helper")) {
                    helpers.add(files.getJSONObject(i));
                }
            }
            if (helpers.size() != 1) throw new IOException("Служебный файл проверки отсутствует");
            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                String relative = entry.getString("file");
                if (!relative.startsWith("scripts/")) continue;
                helpers.add(entry);
            }
            int preparing = 0;
            for (JSONObject entry : helpers) {
                progress(observer, "подготовка файлов " + (++preparing) + " / " + helpers.size());
                String relative = entry.getString("file");
                // Only plain path characters are allowed and ".." is refused, which keeps the
                // remote path under remoteDir. Locally, slashes are flattened, so
                // scripts/audit-status.sh becomes scripts_audit-status.sh.
                if (!relative.matches("[A-Za-z0-9_./-]+") || relative.contains("..")) {
                    throw new IOException("Некорректный путь проверки");
                }
                File local = new File(localDir, relative.replace('/', '_'));
                // Registered before writing so a partly written file is still deleted in finally.
                localFiles.add(local);
                try (InputStream input = context.getAssets().open("payload/" + relative);
                     java.io.OutputStream output = new java.io.FileOutputStream(local)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                // The asset is checked against the manifest before anything is sent to the device.
                if (!hash(local).equals(entry.getString("sha256"))) {
                    throw new IOException("Повреждён встроенный файл проверки");
                }
                String remote = remoteDir + "/" + relative;
                // Recorded before the push so cleanup also removes a file whose transfer failed
                // partway.
                remotePaths.add(remote);
                log(observer, "Проверка компонентов: подготовка " + local.getName());
                syncConnected(adb, target, postBoot);
                adb.push(local, remote, null);
                syncConnected(adb, target, postBoot);
                String actual;
                // The helper is pulled back and hashed locally, because the on-device hash for the
                // other files is computed by running this same jar; for those files the first
                // whitespace-separated token of its output is taken.
                if (entry.getString("id").equals("helper")) {
                    File readback = new File(localDir, "helper-readback.jar");
                    localFiles.add(readback);
                    adb.pull(remote, readback);
                    actual = hash(readback);
                } else {
                    actual = run(adb, "CLASSPATH=" + quote(remoteDir + "/WeltInstallerHelper.jar")
                            + " app_process / WeltInstallerHelper hash " + quote(remote)).trim().split("\\s+")[0];
                }
                if (!actual.equalsIgnoreCase(entry.getString("sha256"))) {
                    throw new IOException("Контрольная сумма проверки не совпала");
                }
            }
            log(observer, "Проверка установленных версий и патчей на ГУ…");
            progress(observer, "запуск проверки компонентов");
            syncConnected(adb, target, postBoot);
            String audit = "sh " + quote(remoteDir + "/scripts/audit-status.sh") + " " + quote(remoteDir);
            // AuditProgress is attached only when an observer exists, because it calls
            // observer.progress without a null check.
            result = parseResult(adb.checked(audit,
                    observer == null ? null : new AuditProgress(observer)));
            progress(observer, "подтверждение результата");
            // A mismatch here throws inside the try, so an already parsed result is replaced by
            // the fallback.
            if (!unit.equals(identity(adb))) {
                throw new IOException("Во время проверки ответило другое устройство");
            }
        } catch (Exception e) {
            failure(observer, "Состояние компонентов не подтверждено", e);
            result = new Result(unknown(), Collections.<String>emptyList(), null, false);
        } finally {
            // Remote cleanup is attempted only once the remote directory may exist; a failure is
            // reported, but the result is unchanged.
            if (commandStarted) {
                try {
                    progress(observer, "завершение проверки");
                    // Re-verify the device before removing the uploaded files.
                    syncConnected(adb, target, postBoot);
                    // rm -f tolerates files that are already missing, and rmdir removes only empty
                    // directories, scripts first and then its parent.
                    StringBuilder cleanup = new StringBuilder("rm -f ");
                    for (String remote : remotePaths) cleanup.append(quote(remote)).append(' ');
                    cleanup.append(quote(remoteDir + "/last-check.txt"))
                            .append("; rmdir ").append(quote(remoteDir + "/scripts"))
                            .append("; rmdir ").append(quote(remoteDir));
                    run(adb, cleanup.toString());
                } catch (Exception cleanupError) {
                    failure(observer, "Временная папка проверки пока осталась на ГУ", cleanupError);
                }
            }
            try {
                // Close errors are ignored because the result is already decided.
                adb.close();
            } catch (Exception ignored) {
            }
            // Files are deleted before the folder because File.delete removes only empty
            // directories.
            for (File file : localFiles) {
                if (file.exists() && !file.delete()) {
                    log(observer, "Не удалось удалить временный файл проверки: " + file.getName());
                }
            }
            if (localDir.exists() && !localDir.delete()) {
                log(observer, "Не удалось удалить временную папку проверки");
            }
        }

        return result;
    }

    // Progress markers are accepted only in strict order and only drive the
    // progress display; the result itself comes from the final output.
    static final class AuditProgress implements AdbClient.ShellLine {
        private static final String PREFIX = "WELT_AUDIT_PROGRESS ";
        private final Installer.Observer observer;
        /**
         * phase is 0 before bootstrap, 1 after it and 2 after timezones; next indexes the next
         * expected id in IDS. Markers that arrive out of order are ignored, not treated as errors.
         * For example, after whitelist reports 1/18, a launcher marker is skipped while
         * adb-autostart is still expected.
         */
        private int phase;
        private int next;

        AuditProgress(Installer.Observer observer) { this.observer = observer; }

        @Override
        public void line(String line) {
            if (!line.startsWith(PREFIX)) return;
            String id = line.substring(PREFIX.length());
            if (phase == 0 && id.equals("bootstrap")) {
                phase = 1;
                InstallationAudit.progress(observer, "проверка доступа и прошивки");
                return;
            }
            if (phase == 1 && id.equals("timezones")) {
                phase = 2;
                InstallationAudit.progress(observer, "чтение часовых поясов");
                return;
            }
            // The bound on next ignores extra markers once all 18 ids have been reported.
            if (phase == 2 && next < IDS.length && id.equals(IDS[next])) {
                next++;
                observer.progress(next, IDS.length,
                        "Проверка · " + Installer.stepName(id));
            }
        }
    }
}
