/*
 * One install run and the pieces it shares with the audit and the report: the Observer through
 * which the run tells the screen what it does, the SHA-256 used to check every payload, and the
 * Russian name of each step. run joins the install parts in order: root connection, PostBootGuard
 * pin, stage with .client-owner, hash-checked bootstrap and payload uploads, plan-space, backup,
 * each chosen step with its read-only check, a guarded reboot with the post-boot check, the upload
 * release and the developer report. Before the reboot, the stages of earlier failed rootfs uploads
 * (FailedRootfsUploads) that are still on the unit must pass the same probe. restore, the second
 * entry, returns the unit to an earlier session's backup after RecoveryPolicy's checks, runs its
 * restore script and reboots as run does. experimental, the third, copies the unit's partitions
 * for a patch kind to the unit's stage and the phone (ExperimentalBackup), exports the copy as a
 * zip and applies the patch, or returns the partitions or removes the unit's copy. All run on the
 * caller's executor thread and write every outcome to the session's journal.
 */
package com.minetor.installer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

final class Installer {
    interface Observer {
        void log(String message);
        void progress(int done, int total, String label);
    }

    /** The read-only check that follows each component's step. */
    private static final Map<String, String> CHECKS = new HashMap<>();
    static {
        CHECKS.put("whitelist", "whitelist-check");
        CHECKS.put("carservice", "carservice-verify");
        CHECKS.put("mic-gain", "mic-gain-verify");
        CHECKS.put("assistant", "assistant-verify");
        CHECKS.put("open-headunit", "open-headunit-verify");
        CHECKS.put("hide-apps", "hide-apps-verify");
        CHECKS.put("hide-activation", "hide-activation-verify");
        CHECKS.put("adb-autostart", "adb-autostart-verify");
    }
    /** Steps that change the system so that the unit is rebooted afterwards. */
    private static final Set<String> REBOOT = new HashSet<>(Arrays.asList(
            "whitelist", "adb-autostart", "systemui", "settings", "carservice", "mic-gain", "locale", "timezone"));

    private final Context context;
    private final DurableJournal journal;
    private final Observer observer;
    private final String address;
    private final InstallOptions options;
    private final String timeZone;
    private final boolean consent;
    private final AdbClient adb;
    private final Map<String, String> uploaded = new TreeMap<>();
    private PostBootGuard.Identity identity;
    private String stage;

    Installer(Context context, DurableJournal journal, Observer observer, String address,
              InstallOptions options, String timeZone, boolean consent) {
        this.context = context;
        this.journal = journal;
        this.observer = observer;
        this.address = address;
        this.options = options;
        this.timeZone = timeZone;
        this.consent = consent;
        adb = new AdbClient(new File(context.getFilesDir(), "adb-keys"));
    }

    private void log(String message) {
        journal.log(message);
        observer.log(message);
    }

    private static String q(String value) { return AdbClient.quote(value); }

    /** Runs the install and returns the final message; the journal's last terminal line tells the outcome. */
    String run() {
        journal.log("INSTALL BEGIN v0.6.0 ГУ " + address + "; выбрано: " + options.actions);
        BackupStatus backup = new BackupStatus("на телефоне");
        TelemetryReport report = null;
        String message;
        String error = "";
        try {
            if (consent) {
                report = new TelemetryReport(context, options.actions, timeZone, journal, observer);
                report.setInstallOptions(options.cleanDataLocalTmp, options.skipBackup);
            }
            install(backup, report);
            message = "Установка завершена.";
            journal.log("INSTALL END: " + options.actions);
        } catch (Exception e) {
            error = e.toString();
            if (InstallSpaceFailure.description(e) != null) message = InstallSpaceFailure.description(e);
            else if (RebootPolicy.rootfsAbortedBeforeWrite(e)) message = "Автозапуск ADB не установлен: изменение корневого раздела отменено до записи, "
                    + "так как ГУ загружена не с раздела mmcblk0p10 или mmcblk0p11. Рабочий каталог на ГУ сохранён: " + stage;
            else if (RebootPolicy.isBlocked(e)) message = "Перезагрузка остановлена проверкой безопасности: " + ExceptionLog.brief(e)
                    + "\nРабочий каталог на ГУ сохранён: " + stage;
            else if (ProcessFailure.mustPreserve(e)) message = ExceptionLog.brief(e) + "\nРабочий каталог на ГУ сохранён: " + stage;
            else message = "Установка не завершена: " + ExceptionLog.brief(e);
            journal.log("INSTALL FAILED: " + e);
        } finally {
            try { adb.close(); } catch (IOException ignored) { }
        }
        if (report != null) report.finish(error.isEmpty() ? "success" : "failed", error, stage == null ? "" : stage);
        message = message + "\n" + backup.describe();
        observer.log(message);
        return message;
    }

    /** Connects and makes sure the shell runs as root, asking adbd for root as RootConsole does. */
    private void connect() throws Exception {
        adb.connect(address);
        if ("0".equals(adb.checked("id -u").trim())) return;
        try { adb.requestRoot(); } catch (IOException ignored) { }
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            Thread.sleep(1000);
            try {
                adb.connect(address, 5555, 4000);
                if ("0".equals(adb.checked("id -u").trim())) return;
            } catch (IOException notYet) {
                adb.close();
            }
        }
        throw new IOException("Root-доступ на ГУ не подтверждён");
    }

    /** A new connection to the same, already pinned unit and boot. */
    private void reconnect() throws Exception {
        adb.close();
        connect();
        identity.require(adb.checked(PostBootGuard.COMMAND));
    }

    private String sha256(String remote) throws Exception {
        return adb.checked("sha256sum " + q(remote) + " 2>/dev/null || CLASSPATH=" + q(stage + "/WeltInstallerHelper.jar")
                + " app_process / WeltInstallerHelper hash " + q(remote)).trim().split("\\s+")[0];
    }

    /** Pushes a file into the stage and checks its SHA-256 on the unit. */
    private void upload(File local, String relative, String sha256) throws Exception {
        adb.push(local, stage + "/" + relative, null);
        if (!sha256.equals(sha256(stage + "/" + relative))) throw new IOException("Контрольная сумма не совпала после передачи: " + relative);
        uploaded.put(relative, sha256);
    }

    private File asset(String relative) throws Exception {
        File local = new File(context.getCacheDir(), "upload-" + relative.replace('/', '_'));
        try (InputStream in = context.getAssets().open("payload/" + relative); OutputStream out = new FileOutputStream(local)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        return local;
    }

    private void upload(PayloadPlan.Resource resource) throws Exception {
        File local = asset(resource.file);
        try {
            if (!hash(local).equals(resource.sha256)) throw new IOException("Повреждён встроенный файл: " + resource.file);
            upload(local, resource.file, resource.sha256);
        } finally {
            local.delete();
        }
    }

    /** Runs one step of run-step.sh; my-apps reports each app it installs. */
    private AdbClient.ShellResult execute(String step, String... args) throws Exception {
        StringBuilder command = new StringBuilder("sh " + q(stage + "/scripts/run-step.sh") + " " + q(step) + " " + q(stage));
        for (String arg : args) command.append(' ').append(q(arg));
        AdbClient.ShellResult result = adb.shell(command.toString(), !step.equals("my-apps") ? null
                : new MyAppsProgress((ordinal, name) -> observer.log("Мои приложения: " + ordinal + ". " + name)));
        journal.log(result.output);
        return result;
    }

    /** A step that must succeed: interruptions become ProcessFailure, read-only ones are retried. */
    private String step(String step, String... args) throws Exception {
        for (int attempt = 1; ; attempt++) {
            AdbClient.ShellResult result = execute(step, args);
            if (result.exit == 0) return result.output;
            if (ProcessFailure.interrupted(result.exit, result.output)) {
                ProcessFailure failure = new ProcessFailure(stepName(step), result.exit, result.output, !ProcessFailure.readOnlyStep(step), null);
                if (ProcessFailure.retry(failure, step, attempt)) continue;
                throw failure;
            }
            if (MyAppsProgress.actionRequired(result.output)) {
                for (String line : result.output.split("\n")) if (line.startsWith("WELT_ACTION_REQUIRED: ")) observer.log(line.substring(22));
            }
            throw new IOException("Шаг «" + stepName(step) + "» завершился с кодом " + result.exit + ":\n" + result.output);
        }
    }

    private JSONObject manifest() throws Exception {
        try (InputStream in = context.getAssets().open("payload/manifest.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static List<PayloadPlan.Resource> resources(JSONObject manifest) throws Exception {
        List<PayloadPlan.Resource> resources = new ArrayList<>();
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            resources.add(new PayloadPlan.Resource(entry.getString("id"), entry.getString("file"), entry.getString("sha256"), entry.getLong("bytes")));
        }
        return resources;
    }

    /** Connects as root and pins the unit and its boot. */
    private void pin() throws Exception {
        observer.progress(0, 0, "Подключение к ГУ");
        connect();
        identity = PostBootGuard.capture(adb.checked(PostBootGuard.COMMAND));
    }

    /** Makes a new stage with its .client-owner. */
    private void newStage() throws Exception {
        // 32 lowercase hex digits, as InstallationAudit names its own folder.
        String owner = UUID.randomUUID().toString().replace("-", "");
        String path = "/data/local/tmp/welt-installer-" + owner;
        RecoveryPolicy.missingStage(adb.checked("[ -e " + q(path) + " ] || [ -L " + q(path) + " ] && echo EXISTS || echo MISSING").trim());
        stage = path;
        log("Сессия: " + journal.directory() + "; stage=" + stage);
        adb.checked("umask 022; mkdir " + q(stage) + " && mkdir " + q(stage + "/scripts") + " && printf %s " + owner + " > " + q(stage + "/.client-owner"));
    }

    /** The helper, scripts/ and the reboot probe, hash-checked in the stage; returns the probe's SHA-256. */
    private String bootstrap(PayloadPlan plan) throws Exception {
        observer.progress(0, 0, "Передача служебных файлов");
        for (PayloadPlan.Resource resource : plan.bootstrap) upload(resource);
        File probe = new File(context.getCacheDir(), "reboot-probe.sh");
        try (OutputStream out = new FileOutputStream(probe)) { out.write(RebootPolicy.probeScript().getBytes(StandardCharsets.UTF_8)); }
        String probeSha = hash(probe);
        upload(probe, "scripts/reboot-probe.sh", probeSha);
        probe.delete();
        return probeSha;
    }

    private void install(BackupStatus backup, TelemetryReport report) throws Exception {
        JSONObject manifest = manifest();
        List<PayloadPlan.Resource> resources = resources(manifest);
        PayloadPlan plan = new PayloadPlan(resources, options.components);
        Map<String, String> pinned = new HashMap<>();
        for (PayloadPlan.Resource resource : resources) pinned.put(resource.id, resource.sha256);

        pin();
        newStage();
        String probeSha = bootstrap(plan);
        if (report != null) {
            report.capture(new TelemetryReport.Transport() {
                @Override public void push(File source, String remotePath) throws Exception { adb.push(source, remotePath, null); }
                @Override public String checked(String command) throws Exception { return adb.checked(command); }
                @Override public boolean fatal(Exception cause) { return !adb.isTransportOpen(); }
            }, stage, manifest);
        }

        List<PayloadPlan.Resource> payloads = plan.payloadsFor(identity.model, identity.fingerprint);
        List<String> ids = new ArrayList<>();
        for (PayloadPlan.Resource resource : payloads) ids.add(resource.id);
        Set<String> skip;
        try {
            skip = PayloadPlan.noUploads(step("plan-space", ids.toArray(new String[0])));
        } catch (IOException e) {
            String space = InstallSpaceFailure.description(e);
            if (space == null) throw e;
            log(space);
            log(adb.checked(EarlyStageCleanup.command(stage, stage.substring(stage.lastIndexOf('-') + 1), identity.fingerprint, identity.model, uploaded, new HashMap<>())));
            stage = null;
            throw e;
        }
        Set<String> current = new HashSet<>();
        int done = 0;
        for (PayloadPlan.Resource resource : payloads) {
            observer.progress(++done, payloads.size(), "Передача · " + resource.file);
            if (skip.contains(resource.id)) {
                current.add(resource.optionId());
                continue;
            }
            if (UsbApkCopy.tryCopy(stage, resource, new UsbApkCopy.Backend() {
                @Override public String run(String command) throws Exception { return adb.checked(command); }
                @Override public String hash(String remote) throws Exception { return sha256(remote); }
            })) {
                log("APK скопирован с флешки ГУ: " + resource.file);
                uploaded.put(resource.file, resource.sha256);
            } else {
                upload(resource);
            }
        }

        if (options.skipBackup) backup.disabled("Резервная копия не создавалась по выбору пользователя.");
        else if (options.cleanOnly()) backup.disabled("Резервная копия не нужна: выбрана только очистка /data/local/tmp.");
        else backup(backup);

        boolean reboot = false;
        done = 0;
        for (String action : options.actions) {
            observer.progress(++done, options.actions.size(), stepName(action));
            if (current.contains(action)) {
                log("Уже установлено, шаг пропущен: " + stepName(action));
                continue;
            }
            log("Шаг: " + stepName(action));
            step(action.equals(InstallOptions.CLEAN) ? "clean-tmp" : action, action.equals("timezone") ? new String[] {timeZone} : new String[0]);
            String check = CHECKS.get(action);
            if (check != null && action.equals("carservice")) {
                AdbClient.ShellResult result = execute(check);
                CarServiceDiagnostic.Record diagnostic = CarServiceDiagnostic.parse(result.output, pinned.get("carservice"));
                if (diagnostic != null && report != null) {
                    File inspected = new File(journal.directory(), "carservice.diagnostic");
                    adb.pull("/system/bin/carservice", inspected);
                    report.attachCarServiceDiagnostic(diagnostic, inspected);
                }
                if (result.exit != 0) throw new IOException("Проверка carService не пройдена:\n" + result.output);
            } else if (check != null) {
                step(check);
            }
            reboot |= REBOOT.contains(action);
        }

        if (reboot) rebootAndVerify(probeSha);
        step("release-upload");
    }

    private String job(String name, String arguments, int timeout) throws Exception {
        return adb.shell("CLASSPATH=" + q(stage + "/WeltInstallerHelper.jar") + " app_process / " + name + " " + arguments,
                65536, timeout).output;
    }

    /** The backup job on the unit, then its archive and restore script, checked, in the session directory. */
    private void backup(BackupStatus backup) throws Exception {
        observer.progress(0, 0, "Резервная копия");
        backup.beginRemote(stage + "/backups");
        String selection = String.join(",", options.components);
        String state = job("WeltBackupJob", "start " + q(stage) + " " + q(selection) + " " + q(identity.boot), 120_000);
        long deadline = System.currentTimeMillis() + 600_000;
        while (!state.matches("(?s).*WELT_BACKUP_JOB (DONE|FAILED) [0-9]+\\s*")) {
            if (System.currentTimeMillis() > deadline || state.contains("WELT_BACKUP_JOB LOST")) {
                throw new IOException("WELT_BACKUP_UNCERTAIN: резервная копия на ГУ не подтверждена\n" + state);
            }
            Thread.sleep(2000);
            state = job("WeltBackupJob", "status " + q(stage), 120_000);
        }
        String result = job("WeltBackupJob", "result " + q(stage), 120_000);
        journal.log(result);
        if (!result.contains("WELT_BACKUP_JOB DONE 0")) throw new IOException("Резервная копия на ГУ не создана:\n" + result);
        backup.confirmRemote();

        File directory = journal.directory();
        backup.beginLocal(directory.getPath());
        File tar = new File(directory, "backup.tar"), restore = new File(directory, "restore.sh");
        adb.pull(stage + "/backups/backup.tar", tar);
        adb.pull(stage + "/backups/restore.sh", restore);
        String backupSha = hash(tar), restoreSha = hash(restore);
        if (!backupSha.equals(sha256(stage + "/backups/backup.tar")) || !restoreSha.equals(sha256(stage + "/backups/restore.sh"))) {
            throw new IOException("Копия резервной копии на телефоне не совпадает с копией на ГУ");
        }
        long required = RecoveryPolicy.requiredData(tar.length(), tar.length() + restore.length());
        long free = freeData();
        if (free < required) log("На ГУ мало места для возврата из копии: свободно " + free + " байт, нужно " + required);
        if (!RecoveryPolicy.readyMetadata(true, backupSha, restoreSha)) throw new IOException("Резервная копия не проверена");
        JSONObject session = new JSONObject()
                .put("installerVersion", "0.6.0")
                .put("deviceId", identity.unit)
                .put("fingerprint", identity.fingerprint)
                .put("localSessionPath", directory.getAbsolutePath())
                .put("remoteStagingPath", stage)
                .put("remoteBackupPath", stage + "/backups/backup.tar")
                .put("backupSha256", backupSha)
                .put("restoreSha256", restoreSha)
                .put("backupVerified", true);
        write(new File(directory, "session.json"), session.toString(2));
        write(new File(directory, "backup.device-id"), identity.unit + "\n");
        write(new File(directory, "backup.fingerprint"), identity.fingerprint + "\n");
        backup.confirmLocal();
        log(backup.describe());
    }

    private long freeData() throws Exception {
        return 1024L * Long.parseLong(adb.checked("df -k /data | awk 'NR == 2 { print $4 }'").trim());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Journals "<tag> BEGIN", runs work, then journals end or "<tag> FAILED"; closes the connection
     * and shows and returns work's message, or failed with the error.
     */
    private String entry(String tag, String begin, String end, String failed, Callable<String> work) {
        journal.log(tag + " BEGIN v0.6.0 ГУ " + address + "; " + begin);
        String message;
        try {
            message = work.call();
            journal.log(end);
        } catch (Exception e) {
            message = failed + ExceptionLog.brief(e);
            journal.log(tag + " FAILED: " + e);
        } finally {
            try { adb.close(); } catch (IOException ignored) { }
        }
        observer.log(message);
        return message;
    }

    /** Returns the unit to the backup kept in an earlier session's folder and returns the final message. */
    String restore(File session) {
        return entry("RESTORE", "копия " + session.getName(), "RESTORE END", "Возврат не выполнен: ", () -> {
            restoreFrom(session);
            return "Возврат из резервной копии завершён.";
        });
    }

    private void restoreFrom(File session) throws Exception {
        JSONObject metadata = new JSONObject(read(new File(session, "session.json")));
        File tar = new File(session, "backup.tar"), restore = new File(session, "restore.sh");
        String backupSha = metadata.optString("backupSha256"), restoreSha = metadata.optString("restoreSha256");
        pin();
        String tarSha = hash(tar), scriptSha = hash(restore);
        if (!RecoveryPolicy.readyMetadata(metadata.optBoolean("backupVerified"), backupSha, restoreSha)
                || !backupSha.equalsIgnoreCase(tarSha) || !restoreSha.equalsIgnoreCase(scriptSha)) {
            throw new IOException("Резервная копия на телефоне не проверена или повреждена: " + session);
        }
        RecoveryPolicy.identity(read(new File(session, "backup.device-id")).trim(), read(new File(session, "backup.fingerprint")).trim(),
                identity.unit, identity.fingerprint);
        stage = metadata.getString("remoteStagingPath");
        String remote = q(metadata.getString("remoteBackupPath"));
        String type = adb.checked("if [ -e " + remote + " ] || [ -L " + remote + " ]; then stat -c %F " + remote + "; else echo MISSING; fi").trim();
        if (!RecoveryPolicy.missingStage(type.equals("regular file") ? "EXISTS" : type)) {
            if (!backupSha.equalsIgnoreCase(sha256(metadata.getString("remoteBackupPath")))) throw new IOException("Копия на ГУ не совпадает с копией на телефоне");
        } else {
            long required = RecoveryPolicy.requiredData(tar.length(), tar.length() + restore.length()), free = freeData();
            if (free < required) throw new IOException("На ГУ недостаточно места для возврата из копии: свободно " + free + " байт, нужно " + required);
            adb.checked("umask 022; mkdir -p " + q(stage + "/backups") + " " + q(stage + "/scripts") + " && printf %s "
                    + stage.substring(stage.lastIndexOf('-') + 1) + " > " + q(stage + "/.client-owner"));
            upload(tar, "backups/backup.tar", tarSha);
        }
        observer.progress(0, 0, "Возврат из резервной копии");
        String script = "restore.sh";
        byte[] compatible = LegacyRestoreCompatibility.derive(restore, metadata.optString("installerVersion"), restoreSha);
        if (compatible != null) {
            script = LegacyRestoreCompatibility.FILE_NAME;
            File local = new File(context.getCacheDir(), script);
            try (OutputStream out = new FileOutputStream(local)) { out.write(compatible); }
            upload(local, "backups/" + script, hash(local));
            local.delete();
        } else if (adb.checked("[ -f " + q(stage + "/backups/restore.sh") + " ] && echo yes || echo no").trim().equals("no")) {
            upload(restore, "backups/restore.sh", scriptSha);
        } else if (!restoreSha.equalsIgnoreCase(sha256(stage + "/backups/restore.sh"))) {
            throw new IOException("restore.sh на ГУ не совпадает с копией на телефоне");
        }
        AdbClient.ShellResult result = adb.shell("cd " + q(stage + "/backups") + " && sh " + q(script), 65536, 600_000);
        journal.log(result.output);
        if (result.exit != 0) throw new IOException(script + " завершился с кодом " + result.exit + ":\n" + result.output);
        rebootAndVerify(bootstrap(new PayloadPlan(resources(manifest()), new HashSet<>())));
    }

    /** The experimental patch of the given kind: "apply" (copy and apply), "restore" or "cleanup"; returns the final message. */
    String experimental(String kind, String action) {
        return entry("EXPERIMENTAL", action + " " + kind, "EXPERIMENTAL END: " + action + " " + kind, "Экспериментальный патч: операция не выполнена: ",
                () -> action.equals("apply") ? experimentalApply(kind) : experimentalReturn(kind, action));
    }

    /** A step of run-step.sh that must print its one confirmation; returns that line. */
    private String confirmed(String action, String kind) throws Exception {
        ExperimentalBackup.requireSuccess(step("experimental-" + action, kind), action, kind);
        return "WELT_EXPERIMENTAL_OK action=" + action + " patch=" + kind;
    }

    private String experimentalApply(String kind) throws Exception {
        ExperimentalBackup.requireKind(kind);
        List<PayloadPlan.Resource> resources = resources(manifest());
        pin();
        long free = freeData();
        if (free < ExperimentalBackup.MIN_FREE_BYTES) {
            throw new IOException("На ГУ недостаточно места для экспериментальной копии: свободно " + free + " байт, нужно " + ExperimentalBackup.MIN_FREE_BYTES);
        }
        newStage();
        bootstrap(new PayloadPlan(resources, new HashSet<>()));
        for (PayloadPlan.Resource resource : resources) if (resource.id.startsWith("experimental-" + kind + "-")) upload(resource);
        observer.progress(0, 0, "Экспериментальная копия");
        ExperimentalBackup backup = ExperimentalBackup.parse(step("experimental-prepare", kind), kind);
        File session = journal.directory();
        for (ExperimentalBackup.Entry entry : backup.files) {
            File local = ExperimentalBackup.localFile(session, entry.path, kind);
            if (!local.getParentFile().isDirectory() && !local.getParentFile().mkdirs()) throw new IOException("Не создать папку копии: " + local.getParent());
            adb.pull(stage + "/" + entry.path, local);
        }
        write(new File(session, "session.json"), new JSONObject().put("installerVersion", "0.6.0").put("deviceId", identity.unit)
                .put("fingerprint", identity.fingerprint).put("remoteStagingPath", stage).put("experimentalKind", kind).toString(2));
        backup.verify(session, kind);
        File zip = new File(context.getExternalFilesDir(null), "experimental-" + kind + "-" + session.getName() + ".zip");
        try (OutputStream out = new FileOutputStream(zip)) { backup.writeZip(session, kind, out); }
        log("Копия сохранена на телефоне: " + zip);
        observer.progress(0, 0, "Применение экспериментального патча");
        confirmed("apply", kind);
        return "Экспериментальный патч применён и проверен: " + confirmed("verify", kind);
    }

    /** Restore or cleanup for the newest phone session that holds this kind's copy of this unit, after the copy is checked again. */
    private String experimentalReturn(String kind, String action) throws Exception {
        ExperimentalBackup.requireKind(kind);
        pin();
        File[] sessions = journal.directory().getParentFile().listFiles();
        Arrays.sort(sessions, Collections.reverseOrder());
        File session = null;
        JSONObject metadata = null;
        for (File candidate : sessions) {
            File json = new File(candidate, "session.json");
            if (!json.isFile()) continue;
            metadata = new JSONObject(read(json));
            if (kind.equals(metadata.optString("experimentalKind")) && identity.unit.equals(metadata.optString("deviceId"))) {
                session = candidate;
                break;
            }
        }
        if (session == null) throw new IOException("На телефоне нет экспериментальной копии «" + kind + "» этой ГУ");
        log("Экспериментальная копия: " + session);
        File index = ExperimentalBackup.localFile(session, "experimental/backup-index.txt", kind);
        List<ExperimentalBackup.Entry> entries = new ArrayList<>();
        for (String line : read(index).split("\n")) {
            String[] fields = line.split("\\|", 3);
            if (fields.length != 3) throw new IOException("Некорректный индекс экспериментальной копии");
            entries.add(new ExperimentalBackup.Entry(fields[2], Long.parseLong(fields[1]), fields[0]));
        }
        entries.add(new ExperimentalBackup.Entry("experimental/backup-index.txt", index.length(), hash(index)));
        ExperimentalBackup.validate(entries, hash(index), kind).verify(session, kind);
        stage = metadata.getString("remoteStagingPath");
        if (action.equals("restore")) return "Разделы возвращены из экспериментальной копии: " + confirmed("restore", kind);
        String line = confirmed("cleanup", kind);
        adb.checked("rm -rf " + q(stage));
        return "Экспериментальная копия удалена с ГУ: " + line;
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }

    /** The read-only check, one reboot, the wait for the new boot and the post-boot job over it. */
    private void rebootAndVerify(String probeSha) throws Exception {
        observer.progress(0, 0, "Проверка перед перезагрузкой");
        ReadOnlyRebootProbe.check(new ReadOnlyRebootProbe.Operations() {
            @Override public String probe() throws Exception { return adb.checked(RebootPolicy.probeCommand(stage, probeSha)); }
            @Override public void retrying(Exception cause) { log("Повтор проверки перед перезагрузкой: " + ExceptionLog.brief(cause)); }
            @Override public void reconnectAndVerifyIdentityAndRoot() throws Exception { reconnect(); }
        });
        for (String candidate : FailedRootfsUploads.candidates(journal.directory(), identity.unit, identity.fingerprint, stage)) {
            if (!adb.checked("[ -d " + q(candidate) + " ] && echo yes || echo no").trim().equals("yes")) continue;
            log("Проверка прежней незавершённой установки: " + candidate);
            RebootPolicy.requireSafe(adb.checked(RebootPolicy.probeCommand(stage, candidate, probeSha)));
        }
        String before = identity.boot;
        RebootWait.run(new RebootWait.Operations() {
            @Override public long now() { return System.currentTimeMillis(); }
            @Override public void request() throws Exception { log("Перезагрузка ГУ…"); adb.reboot(); }
            @Override public void waiting(Exception cause) { observer.progress(0, 0, "Ожидание загрузки ГУ"); }
            @Override public boolean ready() throws Exception {
                adb.close();
                adb.connect(address, 5555, 4000);
                String output = adb.checked(PostBootGuard.COMMAND);
                return output.contains("WELT_POSTBOOT_READY=1\n") && !output.contains("WELT_POSTBOOT_BOOT=" + before + "\n");
            }
            @Override public void pause(long milliseconds) throws Exception { Thread.sleep(milliseconds); }
            @Override public void afterReady() throws Exception {
                adb.close();
                connect();
                identity = PostBootGuard.capture(adb.checked(PostBootGuard.COMMAND), identity.unit, identity.fingerprint, identity.model);
                log("ГУ загрузилась заново, загрузка " + identity.boot);
            }
        }, 300_000, 2000);
        observer.progress(0, 0, "Проверка после загрузки");
        PostBootVerification.run(new PostBootVerification.Operations() {
            @Override public String job(String action, int timeoutMs) throws Exception {
                return Installer.this.job("WeltPostbootJob", action + " " + q(stage) + " " + q(identity.boot), timeoutMs);
            }
            @Override public void verify(int timeoutMs) throws Exception { identity.require(adb.shell(PostBootGuard.COMMAND, 65536, timeoutMs).output); }
            @Override public void guard(boolean recovering, long deadline) throws Exception { if (recovering || !adb.isTransportOpen()) reconnect(); }
            @Override public boolean transportFailure(Exception exception) { return PostBootVerification.transportFailure(exception, true); }
            @Override public void waiting(Exception exception, int lossNumber) { log("Связь с ГУ прервалась (" + lossNumber + "): " + ExceptionLog.brief(exception)); }
            @Override public void pause(long milliseconds) throws Exception { Thread.sleep(milliseconds); }
            @Override public long now() { return System.currentTimeMillis(); }
        }, 300_000, 2000);
        log("Проверка после загрузки пройдена");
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
