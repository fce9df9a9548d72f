/*
 * Measures an APK and its embedded model archive before install, with limits on every number.
 * inspect walks the APK's central directory, checks each entry name with path, rejects duplicates,
 * and sums the declared sizes of assets/, lib/ and classes entries. If assets/model.zip is
 * present, its inflated stream passes through LimitedInput into modelSize, which decompresses
 * every nested entry to count real bytes rather than relying on headers. Both totals go into a
 * Budget, and all sums use add, which rejects negative values and overflow.
 */
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Bounds untrusted ZIP metadata/extraction for APK and model payloads. */
public final class WeltPayloadSpace {
    static final int APK_ENTRY_LIMIT = 100_000;
    static final int MODEL_ENTRY_LIMIT = 4096;
    /**
     * This is the maximum number of path components allowed in one entry name.
     */
    static final int PATH_DEPTH = 16;
    static final long APK_EXPANDED_LIMIT = 1024L * 1024L * 1024L;
    static final long MODEL_ARCHIVE_LIMIT = 64L * 1024L * 1024L;
    static final long MODEL_EXTRACTED_LIMIT = 256L * 1024L * 1024L;
    /**
     * The reserve is counted only when a model is present.
     */
    static final long RUNTIME_RESERVE_BYTES = 1024L * 1024L;

    public static final class Budget {
        public final long apkExpandedBytes;
        public final long runtimeExtractedBytes;
        public final long runtimeTemporaryBytes;
        public final long runtimeReserveBytes;

        Budget(long apk, long runtime) {
            apkExpandedBytes = apk;
            runtimeExtractedBytes = runtime;
            runtimeTemporaryBytes = 0L;
            // For example, a 10 MiB model gets a 1 MiB reserve, while a model of 0 bytes gets
            // none.
            runtimeReserveBytes = runtime > 0 ? RUNTIME_RESERVE_BYTES : 0L;
        }

        /** Checked sum of all parts of this budget. */
        public long installExpandedBytes() throws IOException {
            // For example, 100 MiB + 10 MiB + 0 + 1 MiB totals 111 MiB.
            return add(add(apkExpandedBytes, runtimeExtractedBytes),
                    add(runtimeTemporaryBytes, runtimeReserveBytes));
        }
    }

    private WeltPayloadSpace() {}

    /**
     * Negative inputs are rejected, which includes the -1 that ZipEntry.getSize reports for an
     * unknown size, so any unknown size aborts a sum.
     */
    public static long add(long left, long right) throws IOException {
        if (left < 0 || right < 0 || left > Long.MAX_VALUE - right) {
            throw new IOException("Invalid or overflowing payload space budget");
        }
        return left + right;
    }

    /**
     * One trailing slash is removed so directory entries pass. For example, "a/b/" gives the two
     * parts a and b. A leading slash, a double slash, a "." or a ".." creates a rejected part, so
     * "/a" fails on its empty first part.
     */
    static void path(String name) throws IOException {
        if (name == null || name.isEmpty() || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
            throw new IOException("Unsafe payload ZIP entry path");
        }
        String clean = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        String[] parts = clean.split("/", -1);
        if (parts.length > PATH_DEPTH) throw new IOException("Payload ZIP entry path is too deep");
        for (String p : parts) {
            if (p.isEmpty() || p.equals(".") || p.equals("..")) {
                throw new IOException("Unsafe payload ZIP entry path");
            }
        }
    }

    /**
     * The running count is cumulative across every read from this stream.
     */
    static final class LimitedInput extends FilterInputStream {
        long count;
        LimitedInput(InputStream in) { super(in); }
        @Override public int read() throws IOException {
            int b = in.read();
            // End of stream returns -1, which is not counted.
            if (b >= 0) record(1);
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0) record(n);
            return n;
        }
        void record(int n) throws IOException {
            count = add(count, n);
            // Counts the raw archive bytes read from the underlying stream.
            if (count > MODEL_ARCHIVE_LIMIT) {
                throw new IOException("Model archive exceeds the supported limit");
            }
        }
    }

    /**
     * Returns the real decompressed total. The running total plus the current entry is checked
     * after every buffer, so an oversized entry is stopped within 64 KiB of the limit, whatever
     * its header claims.
     */
    static long modelSize(InputStream source) throws IOException {
        long total = 0;
        int entries = 0;
        byte[] buffer = new byte[65_536];
        HashSet<String> seen = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new LimitedInput(source))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > MODEL_ENTRY_LIMIT) throw new IOException("Too many model entries");
                path(entry.getName());
                if (!seen.add(entry.getName())) throw new IOException("Duplicate model entry");
                if (entry.getSize() > MODEL_EXTRACTED_LIMIT) {
                    throw new IOException("Model extraction exceeds the supported limit");
                }
                long entrySize = 0;
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    entrySize = add(entrySize, read);
                    if (add(total, entrySize) > MODEL_EXTRACTED_LIMIT) {
                        throw new IOException("Model extraction exceeds the supported limit");
                    }
                }
                // A directory entry must carry no data.
                if (entry.isDirectory() && entrySize != 0) {
                    throw new IOException("Model directory contains data");
                }
                // getSize is -1 when the header does not give a size, and then only the counted
                // length is used.
                if (entry.getSize() >= 0 && entry.getSize() != entrySize) {
                    throw new IOException("Invalid model entry length");
                }
                total = add(total, entrySize);
            }
        }
        // An archive with no entries, or only empty entries, is rejected.
        if (entries == 0 || total == 0) throw new IOException("Empty or invalid model archive");
        return total;
    }

    public static Budget inspect(String apkPath) throws IOException {
        File apk = new File(apkPath);
        if (!apk.isFile()) throw new IOException("Missing regular APK for space inspection");
        long apkExpanded = 0;
        int entries = 0;
        HashSet<String> seen = new HashSet<>();
        long model = 0;
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> items = zip.entries(); items.hasMoreElements();) {
                ZipEntry e = items.nextElement();
                if (++entries > APK_ENTRY_LIMIT) throw new IOException("Too many APK entries");
                path(e.getName());
                if (!seen.add(e.getName())) throw new IOException("Duplicate APK entry");
                String n = e.getName();
                // Only assets, native libraries and dex files count toward the expanded size.
                if (!e.isDirectory() && (n.startsWith("assets/") || n.startsWith("lib/")
                        || n.startsWith("classes"))) {
                    // Sizes come from the central directory. A -1 for an unknown size makes add
                    // throw.
                    apkExpanded = add(apkExpanded, e.getSize());
                    if (apkExpanded > APK_EXPANDED_LIMIT) {
                        throw new IOException("APK expanded size exceeds the supported limit");
                    }
                }
            }
            // model.zip sits under assets/, so its own size was already counted in apkExpanded.
            ZipEntry modelEntry = zip.getEntry("assets/model.zip");
            if (modelEntry != null) {
                // The declared size is checked before reading. LimitedInput then caps the inflated
                // model.zip bytes actually read at the same limit.
                if (modelEntry.getSize() < 0 || modelEntry.getSize() > MODEL_ARCHIVE_LIMIT) {
                    throw new IOException("Model archive exceeds the supported limit");
                }
                try (InputStream source = zip.getInputStream(modelEntry)) {
                    model = modelSize(source);
                }
            }
        }
        return new Budget(apkExpanded, model);
    }
}
