/*
 * Rewrites one exact restore script into a shorter form, returning null whenever the input is not
 * that script. derive reads the file at a fixed size and confirms the caller's hash. It then masks
 * the 64-hex value on the pinned line and checks the masked text against a fixed template hash.
 * Only on a match does it unmask the line and rejoin the lines without a fixed block, using
 * joinLines for both joins.
 */
package com.minetor.installer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LegacyRestoreCompatibility {
    static final String FILE_NAME = "restore.compat.0.3.2.sh";
    private static final String INDEX_MARKER = "@ROLLBACK_INDEX@";
    private static final String TEMPLATE_SHA256 =
            "1ba189673268864c17804cceab8428283f7f736efebb76f5edb208f415d781ec";
    private static final Pattern PINNED_INDEX = Pattern.compile(
            "^  if CLASSPATH=\"\\$helper_jar\" app_process / WeltInstallerHelper verify-restore "
                    + "\"\\$b\" '([0-9a-f]{64})' >/dev/null; then _restore_check=0"
                    + "$");
    /**
     * The source must be 4851 - 16 + 64 = 4899 bytes: the template length with the 16-character
     * marker replaced by a 64-digit hex value.
     */
    private static final int SCRIPT_BYTES = 4851
            - INDEX_MARKER.length() + 64;
    private LegacyRestoreCompatibility() {}
    static byte[] derive(File source, String restoreVersion, String sourceSha256)
            throws IOException {
        // Only the 0.3.2 restore script is supported.
        if (!"0.3.2".equals(restoreVersion)) return null;
        byte[] bytes = new byte[SCRIPT_BYTES];
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            // A size other than SCRIPT_BYTES means a different script, so this returns null
            // instead of throwing.
            if (in.length() != bytes.length) return null;
            in.readFully(bytes);
            // A further byte after readFully means the file grew while it was being read.
            if (in.read() != -1) throw new IOException(
                    "Размер исходного restore.sh изменился при чтении");
        }
        // A mismatch throws rather than returning null, because the caller's hash was taken on
        // this file earlier, so a difference means the file changed in between.
        if (!sha256(bytes).equals(sourceSha256)) throw new IOException(
                "Исходный restore.sh изменился после проверки SHA-256");
        // ISO-8859-1 maps each byte to one char and back, and the -1 limit keeps trailing empty
        // lines, so rejoining reproduces the original bytes exactly.
        String[] lines = new String(bytes, StandardCharsets.ISO_8859_1).split("\n", -1);
        // At least 46 lines guarantees that index 24 and the removed range 36 to 44 exist.
        if (lines.length < 46) return null;
        Matcher identity = PINNED_INDEX.matcher(lines[24]);
        if (!identity.matches()) return null;
        String original = lines[24];
        lines[24] = original.substring(0, identity.start(1)) + INDEX_MARKER
                + original.substring(identity.end(1));
        // The empty range 0..0 removes nothing, so this hashes the whole masked script.
        if (!sha256(joinLines(lines, 0, 0)).equals(TEMPLATE_SHA256)) return null;
        // Put the pinned line back and drop lines 36 to 44 (zero-based).
        lines[24] = original;
        return joinLines(lines, 36, 45);
    }

    /**
     * Produces 64 lowercase hex digits, the same form as TEMPLATE_SHA256 and the pinned value;
     * every Java platform must provide SHA-256, so the catch is not expected to run.
     */
    static String sha256(byte[] data) {
        try {
            StringBuilder out = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                out.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Skips indices from removeFrom inclusive to removeTo exclusive and puts a newline before
     * every kept line except index 0; equal bounds skip nothing.
     */
    private static byte[] joinLines(String[] lines, int removeFrom, int removeTo) {
        StringBuilder out = new StringBuilder(SCRIPT_BYTES);
        for (int i = 0; i < lines.length; i++) {
            if (i >= removeFrom && i < removeTo) continue;
            if (i != 0) out.append('\n');
            out.append(lines[i]);
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
