/*
 * Builds one JSON report for an installer run, fills it in stages and then delivers it. The
 * constructor seeds identity, app version, consent and the chosen steps, with a placeholder
 * vehicle error. capture pushes a hash-checked reader catalog to a device staging directory
 * through the Transport, runs a helper there, and replaces the vehicle entry with that helper's
 * JSON output. attachCarServiceDiagnostic can add one verified binary diagnostic at most. finish
 * adds the result and a redacted log tail, saves the body in the journal directory and posts it,
 * so it must come last because it serializes whatever the shared report holds at that moment.
 */
package com.minetor.installer;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryReport {
    /**
     * push copies a local file to a remote path, checked runs a command and returns its output,
     * and fatal decides whether a capture failure is rethrown; a fatal result also skips the
     * remote cleanup.
     */
    interface Transport {
        void push(File source, String remotePath) throws Exception;
        String checked(String command) throws Exception;
        boolean fatal(Exception cause);
    }

    private static final String ENDPOINT = "https://reports.example/cgi-bin/installer-report.cgi";
    private final Context context;
    private final Set<String> selected;
    private final String timeZone;
    private final DurableJournal journal;
    private final Installer.Observer observer;
    /**
     * Every method writes into this one object, and put replaces an existing key, so later calls
     * overwrite "vehicle", "installOptions" and "result".
     */
    private final JSONObject report = new JSONObject();

    public TelemetryReport(Context context, Set<String> selected, String timeZone,
                    DurableJournal journal, Installer.Observer observer) throws Exception {
        // The set is copied into a LinkedHashSet, so later changes to the caller's set do not
        // reach the report, and capture iterates in the copy's insertion order.
        this.context = context; this.selected = new LinkedHashSet<>(selected);
        this.timeZone = timeZone; this.journal = journal; this.observer = observer;
        // The literal 'Z' in the pattern is only correct because the next line forces the
        // formatter to UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        report.put("schemaVersion", 1);
        report.put("reportId", UUID.randomUUID().toString());
        // getPackageInfo can throw a checked exception, which is one reason the constructor
        // declares throws Exception.
        report.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        report.put("platform", "android");
        report.put("createdAt", utc.format(new Date()));
        report.put("consent", true);
        report.put("selectedSteps", new JSONArray(selected));
        // Both options default to false so the key exists even if the caller never sets them.
        setInstallOptions(false, false);
        // This placeholder stays in place unless capture runs, so a report finished without
        // capture still explains why vehicle data is absent.
        report.put("vehicle", new JSONObject().put("collectionError", "Collection did not start"));
    }

    public void setInstallOptions(boolean cleanDataLocalTmp,
                           boolean skipBackup) throws JSONException {
        report.put("installOptions", new JSONObject()
            .put("cleanDataLocalTmp", cleanDataLocalTmp)
            .put("skipBackup", skipBackup));
    }


    /**
     * Serves as a once-only guard, because the diagnostics key is written only by
     * attachCarServiceDiagnostic.
     */
    boolean hasCarServiceDiagnostic() {
        return report.has("diagnostics");
    }

    void attachCarServiceDiagnostic(CarServiceDiagnostic.Record diagnostic,
                                    File inspected) throws Exception {
        if (hasCarServiceDiagnostic()) return;
        // && binds tighter than ||, so any one of these rejects the record: a source other than
        // running or disk, an expected hash that is not 64 lowercase hex digits, or matching
        // hashes. For example, source "disk" with sha256 equal to expectedSha256 is rejected as no
        // mismatch.
        if (!diagnostic.source.equals("running") && !diagnostic.source.equals("disk")
            || !diagnostic.expectedSha256.matches("[0-9a-f]{64}")
            || diagnostic.sha256.equals(diagnostic.expectedSha256)) {
            throw new IOException("Нет подтверждённого несовпадения carService для вложения");
        }
        // The file must still have the recorded length and hash. The 1048576 upper bound keeps the
        // int cast below in range, and its Base64 form (about 1.4 MB) stays under finish's 4 MiB
        // body limit.
        if (diagnostic.bytes < 52L
            || diagnostic.bytes > 1048576L
            || inspected.length() != diagnostic.bytes
            || !Installer.hash(inspected).equals(diagnostic.sha256)) {
            throw new IOException("Файл диагностики carService не прошёл проверку размера и SHA-256");
        }
        CarServiceDiagnostic.requireElf(inspected);
        int size = (int) diagnostic.bytes;
        byte[] data = new byte[size];
        // read may return fewer bytes than asked, so the loop accumulates. A short total shows the
        // file shrank, and a further byte from read() shows it grew since it was hashed.
        try (InputStream in = new FileInputStream(inspected)) {
            int offset = 0;
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                if (count == -1) break;
                offset += count;
            }
            if (offset != data.length || in.read() != -1) {
                throw new IOException("Размер диагностики изменился при чтении");
            }
        }
        // NO_WRAP keeps the encoding free of line breaks inside the JSON string.
        String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        report.put("diagnostics", new JSONObject().put("carService", new JSONObject()
            .put("source", diagnostic.source)
            .put("bytes", diagnostic.bytes)
            .put("sha256", diagnostic.sha256)
            .put("expectedSha256", diagnostic.expectedSha256)
            .put("data", encoded)));
        log("Диагностика carService приложена к согласованному отчёту: source="
            + diagnostic.source + " bytes=" + diagnostic.bytes
            + " sha256=" + diagnostic.sha256
            + " expected=" + diagnostic.expectedSha256);
    }

    /**
     * Each message goes to both the durable journal and the observer, and an exception from either
     * reaches the caller.
     */
    private void log(String message) { journal.log(message); observer.log(message); }

    // Single-quotes a value for the remote shell.
    private static String q(String value) {
        // Closes the quote, emits a double-quoted single quote and reopens it, so it's becomes
        // 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Reads at most the last 512 KiB and drops the partial first line when the read starts
     * mid-file. Whole lines holding secret markers are redacted. A replacement can be longer than
     * the line it hides, so the text is trimmed back to 512 KiB of bytes. For a 600 KiB file, the
     * read starts at 88 KiB.
     */
    private static String logTail(File file) throws Exception {
        final int maximum = 512 * 1024;
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            long length = source.length();
            long first = Math.max(0L, length - maximum);
            source.seek(first);
            // The cast is within range because length - first never exceeds maximum.
            byte[] data = new byte[(int) (length - first)];
            source.readFully(data);
            String text = new String(data, "UTF-8");
            if (first > 0L) {
                int newline = text.indexOf('\n');
                // With no newline, the whole tail is one partial line and is dropped, giving empty
                // text.
                text = newline < 0 ? "" : text.substring(newline + 1);
            }
            // (?im) makes matching case-insensitive and lets ^ and $ match per line, so only the
            // lines that contain a marker are replaced.
            text = text.replaceAll("(?im)^.*(?:PASSWORD=|Authorization:|BEGIN [A-Z ]*PRIVATE KEY).*$",
                "[секрет исключён]");
            byte[] encoded = text.getBytes("UTF-8");
            if (encoded.length > maximum) {
                // Skip UTF-8 continuation bytes so the tail starts on a character boundary.
                int offset = encoded.length - maximum;
                while (offset < encoded.length && (encoded[offset] & 0xC0) == 0x80) offset++;
                text = new String(encoded, offset, encoded.length - offset, "UTF-8");
            }
            return text;
        }
    }

    public void capture(Transport transport, String stage, JSONObject catalog) throws Exception {
        String target = null;
        boolean fatal = false;
        try {
            // The stage must be the fixed prefix followed only by letters, digits and hyphens, so
            // it carries no quotes, spaces or slashes into the shell commands and paths built
            // below.
            if (!stage.matches("/data/local/tmp/welt-installer-[A-Za-z0-9-]+")) {
                throw new IOException("Invalid telemetry staging path");
            }
            JSONArray parameters = new JSONArray();
            JSONArray files = catalog.getJSONArray("files");
            // Locale is fixed to ru-RU and timezone comes from the constructor. Only the four
            // listed keys are copied from catalog entries with the same id, and if several entries
            // match, the later ones overwrite.
            for (String id : selected) {
                JSONObject parameter = new JSONObject().put("id", id);
                if (id.equals("locale")) parameter.put("value", "ru-RU");
                if (id.equals("timezone")) parameter.put("value", timeZone);
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item = files.getJSONObject(i);
                    if (item.getString("id").equals(id)) {
                        for (String key : new String[]{"version", "displayVersion", "sha256", "target"}) {
                            if (item.has(key)) parameter.put(key, item.get(key));
                        }
                    }
                }
                parameters.put(parameter);
            }
            report.put("selectedParameters", parameters);
            JSONObject readerEntry = null;
            // The loop does not break, so the last entry with this id wins.
            for (int i = 0; i < files.length(); i++) {
                if (files.getJSONObject(i).getString("id").equals("telemetry-readers")) {
                    readerEntry = files.getJSONObject(i);
                }
            }
            if (readerEntry == null) throw new IOException("Telemetry catalog missing");
            File readerFile = new File(journal.directory(), "telemetry-readers.json");
            // The asset is copied to a real file so it can be hashed and pushed.
            try (InputStream input = context.getAssets().open("payload/" + readerEntry.getString("file"));
                 OutputStream output = new FileOutputStream(readerFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            }
            if (!Installer.hash(readerFile).equals(readerEntry.getString("sha256"))) {
                throw new IOException("Local telemetry catalog hash mismatch");
            }
            // target is set before the push, so the finally block attempts removal whenever a push
            // was attempted, and rm -f tolerates a missing file.
            target = stage + "/telemetry-readers.json";
            transport.push(readerFile, target);
            // Both helper commands run classes from the jar expected in the stage directory
            // through app_process.
            String prefix = "CLASSPATH=" + q(stage + "/WeltInstallerHelper.jar")
                + " app_process / ";
            // Only the first whitespace-separated token is kept, so output such as a hash followed
            // by a path still compares. Empty output yields "" and fails the check.
            String hash = transport.checked(prefix + "WeltInstallerHelper hash " + q(target))
                .trim().split("\\s+")[0];
            if (!hash.equals(readerEntry.getString("sha256"))) {
                throw new IOException("Uploaded telemetry catalog hash mismatch");
            }
            String vehicleJson = transport.checked(prefix + "WeltTelemetryCollector " + q(target));
            // The output must parse as one JSON object; anything else throws here and is recorded
            // as a collection failure.
            report.put("vehicle", new JSONObject(vehicleJson.trim()));
            log("Снимок данных автомобиля подготовлен с согласия пользователя.");
        } catch (Exception cause) {
            // fatal is decided first so the finally block sees it, even if the later steps fail.
            fatal = transport.fatal(cause);
            // Nested try so a JSON failure while recording cannot replace the original cause.
            try { report.put("vehicle", new JSONObject().put("collectionError", cause.toString())); }
            catch (Exception ignored) {}
            journal.failure("Не удалось полностью прочитать данные автомобиля", cause);
            // A runtime error from the observer is attached to cause as suppressed instead of
            // replacing it. The identity check matters because adding an exception to itself
            // throws.
            try { observer.log("Не удалось полностью прочитать данные автомобиля: "
                + ExceptionLog.brief(cause)); } catch (RuntimeException secondary) {
                if (cause != secondary) cause.addSuppressed(secondary);
            }
            // Non-fatal failures are absorbed: capture returns normally and the report carries
            // collectionError.
            if (fatal) throw cause;
        } finally {
            // The uploaded catalog is left in place after a fatal transport failure.
            if (target != null && !fatal) {
                try {
                    transport.checked("rm -f " + q(target));
                } catch (Exception cleanup) {
                    journal.failure("Очистка каталога диагностики не подтверждена", cleanup);
                }
            }
        }
    }

    /**
     * Never throws; every failure ends in a log line. The error is cut to 16384 chars and the
     * stage to 1024.
     */
    public void finish(String status, String error, String stage) {
        try {
            report.put("result", new JSONObject()
                .put("status", status).put("error", limited(error, 16 * 1024))
                .put("stage", limited(stage, 1024)));
            report.put("logs", logTail(new File(journal.directory(), "install.log")));
            // logsTruncated reflects only the file's size against the 512 KiB tail limit, not any
            // redaction.
            long originalLog = new File(journal.directory(), "install.log").length();
            report.put("logOriginalBytes", originalLog);
            report.put("logsTruncated", originalLog > 512 * 1024);
            byte[] body = report.toString().getBytes("UTF-8");
            // Checked before the local copy is written, so an oversized report is neither saved
            // nor sent.
            if (body.length > 4 * 1024 * 1024) throw new IOException("Report exceeds the upload limit");
            File copy = new File(journal.directory(), "telemetry-report.json");
            try (FileOutputStream output = new FileOutputStream(copy)) {
                // sync forces the copy to storage before any network attempt.
                output.write(body); output.getFD().sync();
            }
            log("Отчёт для разработчика сохранён: " + copy);
            Exception last = null;
            // Two attempts. Any exception in an attempt, including a bad status or
            // acknowledgement, is kept in last and the loop tries again, and only the final cause
            // is logged.
            for (int attempt = 0; attempt < 2; attempt++) {
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // With redirects off, a 3xx response is treated as a failure by the status
                    // check.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Fixed-length mode sends Content-Length and streams the body without further
                    // buffering.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                    int statusCode = connection.getResponseCode();
                    if (statusCode != 200 && statusCode != 201) {
                        throw new IOException("Report HTTP status " + statusCode);
                    }
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[1024]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            response.write(buffer, 0, count);
                            // The size is checked after each chunk, so the reply fails once its
                            // total passes 8192 bytes.
                            if (response.size() > 8192) throw new IOException("Oversized report acknowledgement");
                        }
                    }
                    JSONObject acknowledgement = new JSONObject(response.toString("UTF-8"));
                    // optString returns "" when id is absent, which never equals a UUID string, so
                    // a reply without the matching id fails the attempt.
                    if (!acknowledgement.optString("id").equals(report.getString("reportId"))) {
                        throw new IOException("The server did not acknowledge this report");
                    }
                    log("Отчёт и журнал отправлены разработчику. Номер отчёта: "
                        + report.getString("reportId"));
                    // The marker is written only after acknowledgement. A failure to write it does
                    // not post the acknowledged report again.
                    try (FileOutputStream marker = new FileOutputStream(
                        new File(journal.directory(), "telemetry-sent.txt"))) {
                        marker.write(report.getString("reportId").getBytes("UTF-8"));
                    } catch (IOException ignored) {
                    }
                    return;
                } catch (Exception cause) { last = cause; }
                finally { if (connection != null) connection.disconnect(); }
            }
            log("Отправка отчёта не удалась. Локальная копия сохранена. " + last);
        } catch (Exception cause) {
            log("Не удалось подготовить отчёт. Установка обработана независимо: " + cause);
        }
    }

    private static String limited(String value, int maximum) {
        // null becomes "". The limit counts UTF-16 chars, not bytes.
        if (value == null) return ""; return value.length() > maximum ? value.substring(0, maximum) : value;
    }
}
