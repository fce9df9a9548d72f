/*
 * Validates tool output that must contain exactly one carService diagnostic marker line, and
 * yields a record only when the reported hash differs from the pinned one. requireElf separately
 * checks that a diagnostic file starts with a 32-bit little-endian ARM ELF header. The size bounds
 * are shared by both checks: the lower bound equals the header length that requireElf reads.
 */
package com.minetor.installer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses the carService diagnostic marker and checks the diagnostic's ELF header. */
final class CarServiceDiagnostic {
    static final int MIN_BYTES = 52;
    static final int MAX_BYTES = 1024 * 1024;

    /**
     * Only lowercase hex is accepted for both hashes, and the whole line must match with no extra
     * fields.
     */
    private static final Pattern MARKER = Pattern.compile(
            "^WELT_CARSERVICE_DIAGNOSTIC source=(running|disk) bytes=([0-9]+) "
                    + "sha256=([0-9a-f]{64}) expected=([0-9a-f]{64})$");

    static final class Record {
        final String source;
        final long bytes;
        final String sha256;
        final String expectedSha256;

        Record(String source, long bytes, String sha256, String expectedSha256) {
            this.source = source;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.expectedSha256 = expectedSha256;
        }
    }

    /**
     * Accepts only markers whose expected SHA-256 equals the pinned value; returns a record
     * only when the reported SHA-256 differs from it.
     */
    static Record parse(String output, String expectedSha256) throws IOException {
        // The pinned hash is checked first, so a missing or malformed value fails before any
        // output is examined.
        if (expectedSha256 == null || !expectedSha256.matches("[0-9a-f]{64}")) {
            throw new IOException("Нет закреплённого SHA-256 carService");
        }
        Record matched = null;
        int markers = 0;
        // Carriage returns are stripped so that CRLF output splits into the same lines as LF
        // output.
        for (String line : output.replace("\r", "").split("\n")) {
            // Exactly one marker line is allowed.
            if (!line.startsWith("WELT_CARSERVICE_DIAGNOSTIC ")) continue;
            markers++;
            if (markers != 1) {
                throw new IOException("Неоднозначные метаданные диагностики carService");
            }
            // The two status lines still count toward the marker total but produce no record. For
            // example, output whose only marker is "status=matched" makes parse return null.
            if (line.equals("WELT_CARSERVICE_DIAGNOSTIC status=matched")) continue;
            if (line.equals("WELT_CARSERVICE_DIAGNOSTIC status=unavailable")) continue;
            Matcher m = MARKER.matcher(line);
            if (!m.matches()) {
                throw new IOException("Неоднозначные метаданные диагностики carService");
            }
            long bytes;
            try {
                // The digits-only group can still exceed the long range. That overflow is reported
                // as an IOException rather than a NumberFormatException.
                bytes = Long.parseLong(m.group(2));
            } catch (NumberFormatException e) {
                throw new IOException("Неверный размер диагностики carService", e);
            }
            // This rejects the whole output when the size falls outside 52 bytes to 1 MiB, or when
            // the marker's expected hash is not the pinned one.
            if (bytes < MIN_BYTES || bytes > MAX_BYTES
                    || !m.group(4).equals(expectedSha256)) {
                throw new IOException("Размер или ожидаемый SHA-256 диагностики carService не подтверждены");
            }
            matched = new Record(m.group(1), bytes, m.group(3), expectedSha256);
        }
        if (markers != 1) {
            throw new IOException("Нет единственного результата диагностики carService");
        }
        // A marker whose reported hash equals the pinned value is treated like status=matched and
        // also yields null.
        if (matched != null && !matched.sha256.equals(expectedSha256)) return matched;
        return null;
    }

    /**
     * readFully throws EOFException, which is an IOException, when the file is shorter than the
     * 52-byte header.
     */
    static void requireElf(File f) throws IOException {
        byte[] h = new byte[52];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(h);
        }
        // These multi-byte header fields are decoded as little-endian, which is consistent with
        // the byte-order check on h[5].
        int elfType = (h[16] & 255) | ((h[17] & 255) << 8);
        int machine = (h[18] & 255) | ((h[19] & 255) << 8);
        int headerSize = (h[40] & 255) | ((h[41] & 255) << 8);
        // The checks follow the ELF32 header layout: the magic, a 32-bit class, little-endian
        // data, version 1, an executable or shared-object type, the ARM machine value, a 32-bit
        // version of 1, and a 52-byte header size.
        if (h[0] != 0x7f || h[1] != 'E' || h[2] != 'L' || h[3] != 'F'
                || h[4] != 1 || h[5] != 1 || h[6] != 1 || (elfType != 2 && elfType != 3)
                || machine != 40 || h[20] != 1
                || h[21] != 0 || h[22] != 0 || h[23] != 0
                || headerSize != 52) {
            throw new IOException("Диагностика carService не является подтверждённым ARM32 LE ELF");
        }
    }
}
