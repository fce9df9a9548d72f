/*
 * Accepts the 14-file experimental patch backup that a preparation step reports, checks it against
 * fixed rules, and exports it as a zip. First, parse reads the shell's FILE and READY lines, or
 * validate takes ready-made entries; either way the result is an immutable set of entries plus the
 * index hash. verify then checks the local session directory against that set. writeZip always
 * calls verify first, and it re-hashes each file while streaming it. requireSuccess is a separate
 * check: it confirms that a later apply, verify, restore or cleanup step printed exactly one
 * matching confirmation line.
 */
package com.minetor.installer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ExperimentalBackup {
    /**
     * 350 MiB, or 367,001,600 bytes; this class does not read it itself.
     */
    public static final long MIN_FREE_BYTES = 350L * 1024 * 1024;
    private static final long MAX_FILE_BYTES = 256L * 1024 * 1024;
    private static final long MAX_TOTAL_BYTES = 512L * 1024 * 1024;
    /**
     * The path whitelist, which sets the exact count of 14 entries. Its order also fixes the line
     * order of the expected backup-index.txt that verify builds.
     */
    private static final List<String> REQUIRED = Collections.unmodifiableList(Arrays.asList(
            "experimental/kind.txt",
            "experimental/identity.txt",
            "experimental/backup/identity.txt",
            "experimental/backup/hashes.txt",
            "experimental/backup/rootfs.before.img",
            "experimental/backup/rootfsb.before.img",
            "experimental/backup/reserved.before.img",
            "experimental/rootfs.patch.bin",
            "experimental/rootfs.original.bin",
            "experimental/rootfsb.patch.bin",
            "experimental/rootfsb.original.bin",
            "experimental/reserved.patch.bin",
            "experimental/plan.txt",
            "experimental/backup-index.txt"));
    /**
     * Entries are kept in the order given, and writeZip adds them to the zip in that same order.
     */
    public final List<Entry> files;
    public final String indexSha256;
    public final long totalBytes;

    private ExperimentalBackup(List<Entry> files, String indexSha256, long totalBytes) {
        this.files = Collections.unmodifiableList(files);
        this.indexSha256 = indexSha256;
        this.totalBytes = totalBytes;
    }

    public static boolean validKind(String kind) {
        return "recovery".equals(kind) || "bootmonitor".equals(kind);
    }

    public static void requireKind(String kind) throws IOException {
        if (!validKind(kind)) throw new IOException("Неизвестный экспериментальный патч");
    }

    /**
     * Lines that start with neither prefix are ignored, so other shell output can be mixed in. A
     * line that starts with a prefix but is malformed makes the whole parse fail.
     */
    public static ExperimentalBackup parse(String text, String kind) throws IOException {
        requireKind(kind);
        // 1048576 is 1 MiB; this caps the size of the text before it is split.
        if (text == null || text.length() > 1048576) {
            throw new IOException("Некорректный ответ подготовки патча");
        }
        List<Entry> entries = new ArrayList<>();
        String indexSha256 = null;
        for (String line : text.replace("\r", "").split("\n")) {
            if (line.startsWith("WELT_EXPERIMENTAL_FILE")) {
                String[] p = line.split(" ", -1);
                if (p.length != 4 || !p[0].equals("WELT_EXPERIMENTAL_FILE")
                        || !p[2].matches("[1-9][0-9]{0,9}") || !p[3].matches("[a-f0-9]{64}")) {
                    throw new IOException("Некорректная запись файла экспериментальной копии");
                }
                long bytes;
                try {
                    bytes = Long.parseLong(p[2]);
                } catch (NumberFormatException exception) {
                    throw new IOException("Некорректный размер экспериментальной копии", exception);
                }
                entries.add(new Entry(p[1], bytes, p[3]));
            } else if (line.startsWith("WELT_EXPERIMENTAL_READY")) {
                String[] p = line.split(" ", -1);
                // A second READY line is rejected, not overwritten, so only one index hash can
                // ever be accepted.
                if (indexSha256 != null || p.length != 2 || !p[0].equals("WELT_EXPERIMENTAL_READY")
                        || !p[1].matches("[a-f0-9]{64}")) {
                    throw new IOException("Неоднозначное подтверждение подготовки патча");
                }
                indexSha256 = p[1];
            }
        }
        return validate(entries, indexSha256, kind);
    }

    public static ExperimentalBackup validate(List<Entry> entries, String indexSha256, String kind)
            throws IOException {
        requireKind(kind);
        // Hashes are lowercase hex only, which matches the form that sha() produces, so plain
        // string equality works later.
        if (indexSha256 == null || !indexSha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Нет SHA-256 индекса экспериментальной копии");
        }
        // The count must equal 14 exactly. Each path must also be whitelisted and unique, so any
        // extra, missing or repeated file fails.
        if (entries == null || entries.size() != REQUIRED.size()) {
            throw new IOException("Неполный комплект экспериментальной копии");
        }
        Set<String> paths = new HashSet<>();
        long total = 0;
        boolean hasIndex = false;
        for (Entry entry : entries) {
            if (entry == null || !safeRelative(entry.path, kind) || !paths.add(entry.path)) {
                throw new IOException("Небезопасный или повторный путь экспериментальной копии");
            }
            if (entry.bytes <= 0 || entry.bytes > MAX_FILE_BYTES || entry.sha256 == null
                    || !entry.sha256.matches("[a-f0-9]{64}")) {
                throw new IOException("Некорректный размер или SHA-256 файла копии");
            }
            if (entry.path.equals("experimental/backup/rootfs.before.img")
                    || entry.path.equals("experimental/backup/rootfsb.before.img")) {
                // Both rootfs backups must be exactly 64 MiB and the reserved backup exactly 14
                // MiB, meaning whole partition images. All other service files are capped at 1
                // MiB.
                if (entry.bytes != 64L * 1024 * 1024) {
                    throw new IOException("Копия rootfs не имеет полного размера раздела");
                }
            } else if (entry.path.equals("experimental/backup/reserved.before.img")) {
                if (entry.bytes != 14L * 1024 * 1024) {
                    throw new IOException("Копия reserved не имеет полного размера раздела");
                }
            } else if (entry.path.equals("experimental/reserved.patch.bin")) {
                // Only the recovery patch carries a full reserved image; otherwise a 1-byte placeholder.
                long expectedReserved = kind.equals("recovery") ? 14L * 1024 * 1024 : 1;
                if (entry.bytes != expectedReserved) {
                    throw new IOException("Некорректный размер подготовленного reserved");
                }
            } else if (entry.bytes > 1024L * 1024) {
                throw new IOException("Слишком большой служебный файл экспериментальной копии");
            }
            // Worked example for recovery: 64 + 64 + 14 + 14 MiB is 156 MiB, plus at most ten 1
            // MiB service files, for at most 166 MiB. That stays well under the 512 MiB total.
            total += entry.bytes;
            if (total > MAX_TOTAL_BYTES) {
                throw new IOException("Превышен допустимый размер экспериментальной копии");
            }
            // The only required name ending in backup-index.txt is experimental/backup-index.txt.
            // Its declared hash must equal the READY hash, which ties the index file to the
            // confirmation.
            if (fileName(entry.path).equals("backup-index.txt")) {
                hasIndex = true;
                if (!entry.sha256.equals(indexSha256)) {
                    throw new IOException("SHA-256 индекса отличается от подтверждения подготовки");
                }
            }
        }
        if (!hasIndex || !paths.containsAll(REQUIRED)) {
            throw new IOException("Нет трёх полных образов разделов и материалов возврата");
        }
        // The list is copied before being wrapped as unmodifiable, so later changes to the
        // caller's list do not reach this object.
        return new ExperimentalBackup(new ArrayList<>(entries), indexSha256, total);
    }

    private static String fileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The kind does not change which paths are allowed. It only has to be one of the two valid
     * values.
     */
    public static boolean safeRelative(String path, String kind) {
        return validKind(kind) && REQUIRED.contains(path);
    }

    public static File localFile(File sessionDirectory, String relativePath, String kind) throws IOException {
        if (!safeRelative(relativePath, kind)) {
            throw new IOException("Небезопасный путь локальной экспериментальной копии");
        }
        File file = new File(sessionDirectory, relativePath);
        // A separator is added before the prefix test so that a sibling directory such as
        // "session2" cannot pass as being inside "session". Canonical paths resolve symlinks and
        // ".." before the comparison.
        String root = sessionDirectory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(root)) {
            throw new IOException("Копия выходит за каталог сессии");
        }
        return file;
    }

    /**
     * Each file must be a regular file with the declared length and SHA-256. After that, kind.txt
     * must read exactly kind plus a newline, for example "recovery\n", with no trailing spaces and
     * no CRLF.
     */
    public void verify(File sessionDirectory, String kind) throws Exception {
        for (Entry entry : files) {
            File file = localFile(sessionDirectory, entry.path, kind);
            if (!file.isFile() || file.length() != entry.bytes || !entry.sha256.equals(sha(file))) {
                throw new IOException("Локальная экспериментальная копия повреждена: " + entry.path);
            }
        }
        String localKind = read(localFile(sessionDirectory, "experimental/kind.txt", kind));
        if (!localKind.equals(kind + "\n")) {
            throw new IOException("Тип патча в копии не совпадает с выбранным");
        }
        // The index lists every other required file as "sha256|bytes|path".
        StringBuilder expectedIndex = new StringBuilder();
        Map<String, Entry> byPath = new HashMap<>();
        for (Entry entry : files) byPath.put(entry.path, entry);
        // validate has already guaranteed every REQUIRED path, so the get call finds an entry for
        // each one. This gives 13 lines, one per file except the index itself, for example "<64
        // hex>|67108864|experimental/backup/rootfs.before.img".
        for (String path : REQUIRED) {
            if (path.equals("experimental/backup-index.txt")) continue;
            Entry entry = byPath.get(path);
            expectedIndex.append(entry.sha256).append('|').append(entry.bytes)
                    .append('|').append(path).append('\n');
        }
        String actualIndex = read(localFile(sessionDirectory, "experimental/backup-index.txt", kind));
        if (!actualIndex.equals(expectedIndex.toString())) {
            throw new IOException("Индекс не совпадает с проверенным комплектом экспериментальной копии");
        }
    }

    private static String read(File file) throws IOException {
        // The length is checked before reading, and the byte count is checked again while reading,
        // so a file that grows in between is still capped at 1 MiB.
        if (file.length() > 1048576) throw new IOException("Служебный файл слишком большой");
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > 1048576) throw new IOException("Служебный файл слишком большой");
            }
            return out.toString("UTF-8");
        }
    }

    private static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Masking with 255 turns a signed byte into 0 to 255, so each byte gives two lowercase hex
        // digits and the result is 64 characters.
        for (byte b : digest.digest()) result.append(String.format(Locale.US, "%02x", b & 255));
        return result.toString();
    }

    public void writeZip(File sessionDirectory, String kind, OutputStream output) throws Exception {
        // verify runs first, but a file could still change after it. So each file is hashed again
        // while it is written, and the size is checked against the declared bytes.
        verify(sessionDirectory, kind);
        File session = new File(sessionDirectory, "session.json");
        File log = new File(sessionDirectory, "install.log");
        // session.json is limited to 1 MiB, while install.log only has to exist.
        if (!session.isFile() || session.length() > 1048576 || !log.isFile()) {
            throw new IOException("Нет метаданных или журнала экспериментальной сессии");
        }
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
            // One buffer is shared by all entries. This is fine because each read is fully written
            // before the next one.
            byte[] buffer = new byte[65536];
            for (Entry entry : files) {
                File source = localFile(sessionDirectory, entry.path, kind);
                zip.putNextEntry(new ZipEntry(entry.path));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                try (InputStream input = new FileInputStream(source)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        written += read;
                        // The loop stops as soon as the file grows past its declared size, without
                        // reading the rest. A file that shrank or changed content is caught after
                        // the loop by comparing the total and the hash.
                        if (written > entry.bytes) throw new IOException("Копия изменилась во время экспорта");
                        zip.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                }
                StringBuilder actual = new StringBuilder();
                for (byte b : digest.digest()) actual.append(String.format(Locale.US, "%02x", b & 255));
                if (written != entry.bytes || !actual.toString().equals(entry.sha256)) {
                    // The exception goes out of the try block, so the zip is closed with part of
                    // its data already written to output. The caller must treat that output as
                    // unusable.
                    throw new IOException("Копия изменилась во время экспорта: " + entry.path);
                }
                zip.closeEntry();
            }
            for (File metadata : Arrays.asList(session, log)) {
                // The metadata files sit at the root of the zip under their plain names, next to
                // the experimental/ tree, and they are copied without any hash check.
                zip.putNextEntry(new ZipEntry(metadata.getName()));
                try (InputStream input = new FileInputStream(metadata)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * The patch argument is checked as a kind. Any line that starts with WELT_EXPERIMENTAL_OK must
     * match exactly, for example "WELT_EXPERIMENTAL_OK action=apply patch=recovery". Zero matches,
     * two matches or any mismatch fails.
     */
    public static void requireSuccess(String shellOutput, String expectedAction, String patch)
            throws IOException {
        requireKind(patch);
        if (shellOutput == null || shellOutput.length() > 1048576 ||
                (!"apply".equals(expectedAction) && !"verify".equals(expectedAction)
                        && !"restore".equals(expectedAction) && !"cleanup".equals(expectedAction))) {
            throw new IOException("Некорректный ответ экспериментальной операции");
        }
        String expected = "WELT_EXPERIMENTAL_OK action=" + expectedAction + " patch=" + patch;
        int found = 0;
        for (String line : shellOutput.replace("\r", "").split("\n")) {
            if (line.startsWith("WELT_EXPERIMENTAL_OK")) {
                if (!line.equals(expected)) {
                    throw new IOException("Неожиданное подтверждение экспериментальной операции");
                }
                found++;
            }
        }
        if (found != 1) {
            throw new IOException("Экспериментальная операция не подтвердила проверенный результат");
        }
    }

    /**
     * A plain, immutable record of one reported file. Its values are only checked when validate
     * runs.
     */
    public static final class Entry {
        public final String path;
        public final long bytes;
        public final String sha256;

        public Entry(String path, long bytes, String sha256) {
            this.path = path;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }
}
