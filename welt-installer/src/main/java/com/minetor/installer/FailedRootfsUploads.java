/*
 * Scans the sibling directories of the current session for earlier install sessions on the same
 * device and fingerprint that ended in one specific adb-autostart reboot-blocked failure after a
 * rootfs remount error, and returns their remote staging paths. candidates drives the scan. It
 * uses metadata to resolve each session file without leaving the session directory, read to load
 * size-limited files or journal tails, and confirmedFailure to check the journal's last terminal
 * entry. An exception while examining one session only skips that session. The result keeps scan
 * order, largest name first.
 */
package com.minetor.installer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class FailedRootfsUploads {
    /**
     * Limits: at most 6 returned paths, 32 numeric-named directories examined, 128 KiB for each
     * metadata file, the last 256 KiB of a journal, and 1 GiB of backup archives hashed across the
     * whole scan.
     */
    private static final int MAX_CANDIDATES = 6;
    private static final int MAX_SESSIONS = 32;
    private static final int MAX_METADATA = 131072;
    private static final int MAX_JOURNAL_TAIL = 262144;
    private static final long MAX_ARCHIVE_WORK = 1073741824L;
    /**
     * Matches a whole journal line, with timestamp and pool-thread prefix, whose message begins an
     * install, ends one or reports a failure; group 1 holds the message.
     */
    private static final Pattern TERMINAL = Pattern.compile("(?m)^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} [+-]\\d{4} \\[pool-\\d+-thread-\\d+\\] (INSTALL FAILED:.*|INSTALL END:.*|INSTALL BEGIN v.*)$");
    private static final Pattern NEXT_ENTRY = Pattern.compile("(?m)^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} [+-]\\d{4} \\[pool-\\d+-thread-\\d+\\] ");
    private static final String JOURNAL_PREFIX = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} [+-]\\d{4} \\[pool-\\d+-thread-\\d+\\] ";
    private static final String FAILED_ENTRY = "INSTALL FAILED: java.io.IOException: WELT_REBOOT_BLOCKED: Установка adb-autostart остановлена: WELT_REBOOT_BLOCKED: WELT_STEP_BEGIN step=adb-autostart";
    private static final String STEP_EXIT = "WELT_STEP_EXIT step=adb-autostart status=1";
    private static final String ROOTFS_ERROR = "WELT_ERROR: The rootfs remount was not visible in every required namespace";
    private static final String STAGE = "/data/local/tmp/welt-installer-[a-f0-9]{32}";

    private FailedRootfsUploads() {}

    static List<String> candidates(File current, String deviceId, String fingerprint, String currentStaging) throws IOException {
        File sessionsDirectory = current.getParentFile();
        if (sessionsDirectory == null) return Collections.emptyList();
        File[] entries = sessionsDirectory.listFiles();
        if (entries == null) return Collections.emptyList();
        final File parent = sessionsDirectory.getCanonicalFile();
        final File currentCanonical = current.getCanonicalFile();
        // Sorts names in descending string order, so among the 10-to-20-digit names kept below,
        // names of equal length come out largest number first.
        Arrays.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return second.getName().compareTo(first.getName());
            }
        });
        LinkedHashSet<String> selected = new LinkedHashSet<String>();
        int scanned = 0;
        // Budget of archive bytes that may be hashed across all sessions
        long archiveBudget = MAX_ARCHIVE_WORK;
        for (File session : entries) {
            if (!session.getName().matches("[0-9]{10,20}")) continue;
            // Only numeric names count toward the 32-directory limit, and the loop also stops as
            // soon as six paths are selected.
            if (++scanned > MAX_SESSIONS || selected.size() == MAX_CANDIDATES) break;
            try {
                File canonical = session.getCanonicalFile();
                // Skips non-directories, the current session itself, and any entry whose canonical
                // path is not directly under the canonical parent, such as a link pointing
                // elsewhere.
                if (!session.isDirectory() || canonical.equals(currentCanonical) || !canonical.equals(new File(parent, session.getName()))) {
                    continue;
                }
                JSONObject sessionJson = new JSONObject(read(metadata(session, canonical, "session.json"), MAX_METADATA, false));
                if (!deviceId.equals(sessionJson.optString("deviceId")) || !fingerprint.equals(sessionJson.optString("fingerprint"))) continue;
                if (!sessionJson.optString("installerVersion").matches("0\\.2\\.(17|18|19)|0\\.3\\.0")) continue;
                // The recorded localSessionPath must name this directory by either its absolute or
                // its canonical path.
                if (!session.getAbsolutePath().equals(sessionJson.optString("localSessionPath"))
                    && !canonical.getPath().equals(sessionJson.optString("localSessionPath"))) continue;
                String staging = sessionJson.optString("remoteStagingPath");
                // The staging path must be a welt-installer directory with a 32-hex-digit name,
                // must differ from the current staging and must not already be selected; the
                // backup path must be backups/backup.tar inside it.
                if (!staging.matches(STAGE) || staging.equals(currentStaging) || selected.contains(staging)) continue;
                if (!(staging + "/backups/backup.tar").equals(sessionJson.optString("remoteBackupPath"))) continue;
                String backupSha256 = sessionJson.optString("backupSha256");
                String restoreSha256 = sessionJson.optString("restoreSha256");
                if (!RecoveryPolicy.readyMetadata(Boolean.TRUE.equals(sessionJson.opt("backupVerified")), backupSha256, restoreSha256)) continue;
                // The journal tail must show the exact failure sequence that confirmedFailure
                // checks for this session path and staging path.
                if (!confirmedFailure(read(metadata(session, canonical, "install.log"), MAX_JOURNAL_TAIL, true),
                    sessionJson.getString("localSessionPath"), staging)) continue;
                // The stored device id and fingerprint copies must match after whitespace is
                // trimmed.
                if (!deviceId.equals(read(metadata(session, canonical, "backup.device-id"), MAX_METADATA, false).trim())
                    || !fingerprint.equals(read(metadata(session, canonical, "backup.fingerprint"), MAX_METADATA, false).trim())) continue;
                File restore = metadata(session, canonical, "restore.sh");
                File backup = metadata(session, canonical, "backup.tar");
                long archiveBytes = backup.length();
                // restore.sh must be 1 byte to 128 KiB and must hash to restoreSha256; backup.tar
                // must be at least 512 bytes and no larger than the remaining hash budget.
                if (restore.length() < 1L || restore.length() > MAX_METADATA
                    || archiveBytes < 512L || archiveBytes > archiveBudget
                    || !restoreSha256.equalsIgnoreCase(Installer.hash(restore))) continue;
                // The budget is charged before the archive is hashed, so an archive that then
                // fails its hash still uses up its share; with 1024 MiB left, a 700 MiB archive
                // leaves 324 MiB for later sessions.
                archiveBudget -= archiveBytes;
                // Checking the length again after hashing rejects an archive whose size changed
                // while it was being hashed.
                if (!backupSha256.equalsIgnoreCase(Installer.hash(backup)) || backup.length() != archiveBytes) continue;
                selected.add(staging);
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<String>(selected);
    }

    private static File metadata(File session, File canonicalSession, String name) throws IOException {
        File item = new File(session, name);
        // Rejects a missing or non-regular file, and any name whose canonical path is not directly
        // inside the canonical session directory, so a link in the session cannot redirect reads.
        if (!item.isFile() || !item.getCanonicalFile().equals(new File(canonicalSession, name))) throw new IOException("Invalid session file");
        return item;
    }

    private static String read(File file, int maximum, boolean allowTrim) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            // Without trimming, a file over the limit fails. With trimming, only the last maximum
            // bytes are read: a 300000-byte journal with a 262144 limit is read from byte 37856.
            if (!allowTrim && length > maximum) throw new IOException("Oversized session metadata");
            long start = Math.max(0, length - maximum);
            input.seek(start);
            byte[] value = new byte[(int) (length - start)];
            input.readFully(value);
            int offset = 0;
            // When only the tail was read, drop the partial first line
            if (start != 0) {
                while (offset < value.length && value[offset] != '\n') offset++;
                // Skipping past the newline also keeps the text from starting inside a multibyte
                // UTF-8 character, because a newline byte never occurs within one; if no newline
                // is found, the result is empty.
                if (offset < value.length) offset++;
            }
            return new String(value, offset, value.length - offset, StandardCharsets.UTF_8);
        }
    }

    private static boolean confirmedFailure(String log, String sessionPath, String staging) {
        Matcher matcher = TERMINAL.matcher(log);
        String entry = null;
        int end = -1;
        // Keeps only the last terminal entry, so any later begin or end entry overrides an earlier
        // failure.
        while (matcher.find()) {
            entry = matcher.group(1);
            end = matcher.end();
        }
        if (!FAILED_ENTRY.equals(entry)) return false;
        Matcher next = NEXT_ENTRY.matcher(log);
        // The tail runs from the end of that failure line to the next timestamped journal entry,
        // or to the end of the text.
        String tail = log.substring(end, next.find(end) ? next.start() : log.length());
        if (tail.contains("WELT_PROCESS_INTERRUPTED")
            || tail.contains("WELT_BACKUP_UNCERTAIN")
            || tail.contains("WELT_POSTBOOT_CHECK_FAILED")) return false;
        String sessionLine = "Сессия: " + sessionPath + "; stage=" + staging;
        int error = -1;
        int step = -1;
        int session = -1;
        // Each of the error, step-exit and session lines may appear at most once and must equal
        // its expected text; all other lines are ignored.
        String[] lines = tail.split("\\r?\\n");
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            if (line.startsWith("WELT_ERROR:")) {
                if (error != -1 || !ROOTFS_ERROR.equals(line)) return false;
                error = index;
            } else if (line.startsWith("WELT_STEP_EXIT ")) {
                if (step != -1 || !STEP_EXIT.equals(line)) return false;
                step = index;
            } else if (line.startsWith("Сессия: ")) {
                if (session != -1 || !sessionLine.equals(line)) return false;
                session = index;
            }
        }
        // The three lines must appear in the order error, step exit, session line: indexes 1, 2
        // and 3 pass, while a step exit placed before the error fails.
        return error >= 0 && step > error && session > step;
    }
}
