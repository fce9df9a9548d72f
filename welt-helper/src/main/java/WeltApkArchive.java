/*
 * Verifies an APK in one pass. It hashes the whole file and optionally compares that hash with an
 * expected SHA-256. It then walks every jar entry with verification turned on, reading each
 * non-META-INF file to the end so JarFile checks its digest, and collects SHA-256 fingerprints of
 * its signer certificates. All checked entries must share one signer set that contains the
 * expected signer or the recognized original signer, and the captured AndroidManifest.xml bytes go
 * to ManifestIdentity for the package and shared user id. The file is hashed again at the end,
 * each outcome is logged as one WELT_ARCHIVE stderr line, and command turns the result into an
 * exit status.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

/**
 * Checks that an APK archive is signed throughout by the expected signer and,
 * when requested, that its manifest declares the expected package identity.
 */
public final class WeltApkArchive {
    /**
     * Exit statuses returned by command, where success is 0. REJECTED covers argument, signature,
     * limit and manifest failures, IO_FAILURE covers other read errors, and HASH_MISMATCH covers a
     * wrong or changed file hash.
     */
    static final int REJECTED = 4;
    static final int IO_FAILURE = 5;
    static final int HASH_MISMATCH = 6;

    /**
     * ENTRY_LIMIT counts every scanned entry, including directories and META-INF. MANIFEST_LIMIT
     * caps the in-memory manifest copy at 4 MiB, and EXPANDED_LIMIT caps the decompressed bytes of
     * all checked entries together at 1 GiB.
     */
    private static final int ENTRY_LIMIT = 100_000;
    private static final int MANIFEST_LIMIT = 4 * 1024 * 1024;
    private static final long EXPANDED_LIMIT = 1024L * 1024L * 1024L;

    /**
     * Successful outcome. hash is the hex SHA-256 of the whole file, and signer is whichever of
     * the expected or original signer matched. packageName and sharedUid are empty when no package
     * was requested, and entries counts only verified non-META-INF file entries.
     */
    static final class Result {
        final String hash;
        final String signer;
        final String packageName;
        final String sharedUid;
        final int entries;

        Result(String hash, String signer, String packageName, String sharedUid, int entries) {
            this.hash = hash;
            this.signer = signer;
            this.packageName = packageName;
            this.sharedUid = sharedUid;
            this.entries = entries;
        }
    }

    /**
     * Carries the exit status and a short reason code, while entry and actualSigners feed the
     * rejection log and may be empty. Because it extends IOException, verify must catch it before
     * its general IOException handler.
     */
    static final class VerificationException extends IOException {
        final int status;
        final String reason;
        final String entry;
        final String actualSigners;

        VerificationException(int status, String reason, String entry, String actualSigners) {
            super(reason);
            this.status = status;
            this.reason = reason;
            this.entry = entry;
            this.actualSigners = actualSigners;
        }
    }

    private WeltApkArchive() {
    }

    private static VerificationException reject(String reason, String entry, String actualSigners) {
        return new VerificationException(REJECTED, reason, entry, actualSigners);
    }

    /**
     * Writes lowercase hex, two characters per byte, high nibble first; for example byte 0xA5
     * gives "a5". This is exactly the form fingerprint accepts.
     */
    private static String hex(byte[] value) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            int item = value[index] & 0xff;
            output[index * 2] = alphabet[item >>> 4];
            output[index * 2 + 1] = alphabet[item & 0x0f];
        }
        return new String(output);
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception becomes an
     * AssertionError. Each call returns a fresh instance, so no digest state is shared between
     * callers.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Streams the file in 64 KiB blocks so a large APK is never held in memory whole. Only the
     * bytes actually returned by each read are digested, and a return of -1 ends the loop.
     */
    static String hash(File file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Accepts only 64 lowercase hex characters, the output of hex on a SHA-256 digest. Uppercase
     * input and null both fail.
     */
    private static boolean fingerprint(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Makes caller or archive text fit on one log line. Null or empty becomes "none", text is cut
     * to 200 characters, and every character outside ASCII letters, digits and _./:+,@- becomes
     * '?'. Spaces, '=' and newlines therefore cannot split the line or add key=value fields; for
     * example "a b\n" is logged as "a?b?".
     */
    private static String safe(String value) {
        if (value == null || value.isEmpty()) {
            return "none";
        }
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < value.length() && index < 200; index++) {
            char character = value.charAt(index);
            if (!(character >= 'A' && character <= 'Z')
                    && !(character >= 'a' && character <= 'z')
                    && !(character >= '0' && character <= '9')
                    && !"_./:+,@-".contains(String.valueOf(character))) {
                character = '?';
            }
            output.append(character);
        }
        return output.toString();
    }

    /**
     * Runs the whole check. An empty originalSigner, expectedPackage, expectedSharedUid or
     * expectedHash means that check is not requested. Inside the try, every failure is logged
     * through failure and rethrown as a VerificationException, and lower-level exceptions are
     * mapped to reason codes.
     */
    static Result verify(String apkPath, String expectedSigner, String originalSigner,
            String expectedPackage, String expectedSharedUid, String role, String expectedHash)
            throws VerificationException {
        // expectedSigner is mandatory, and the optional fingerprints must be well-formed when
        // given. originalSigner and expectedHash must not be null, since isEmpty is called on
        // them. This rejection is thrown before the try, so failure never logs it.
        if (!fingerprint(expectedSigner)
                || (!originalSigner.isEmpty() && !fingerprint(originalSigner))
                || (!expectedHash.isEmpty() && !fingerprint(expectedHash))) {
            throw reject("arguments", "", "");
        }

        File apk = new File(apkPath);
        // Stays "unavailable" in rejection logs until the first hash succeeds.
        String sourceHash = "unavailable";
        System.err.println("WELT_ARCHIVE_BEGIN role=" + safe(role)
                + " path=" + safe(apkPath)
                + " expected_sha256=" + safe(expectedHash)
                + " expected_signer=" + expectedSigner
                + " original_signer=" + safe(originalSigner)
                + " package=" + safe(expectedPackage)
                + " shared_uid=" + safe(expectedSharedUid));
        // Declared outside the try so the catch blocks can report the last entry name and the
        // signer set of the last entry whose certificates were read.
        String signer = "";
        String lastSigners = "";
        String entry = "";

        try {
            if (!apk.isFile()) {
                throw new IOException("Missing regular APK");
            }
            sourceHash = hash(apk);
            if (!expectedHash.isEmpty() && !sourceHash.equals(expectedHash)) {
                throw new VerificationException(HASH_MISMATCH, "source-hash", "", "");
            }

            Set<String> names = new HashSet<>();
            Set<String> seenSigners = null;
            byte[] manifest = null;
            // Every archive entry counts towards the limit; only verified file entries are reported.
            int scanned = 0;
            int entries = 0;
            long expanded = 0L;
            byte[] buffer = new byte[64 * 1024];

            // Opening with verify set to true makes JarFile check each entry's digest against the
            // signature files as its stream is read to the end. A mismatch surfaces as a
            // SecurityException, which is caught below as entry-digest.
            try(JarFile jar = new JarFile(apk, true)) {
                Enumeration<JarEntry> values = jar.entries();
                while (values.hasMoreElements()) {
                    JarEntry item = values.nextElement();
                    // Assigned before any check so every rejection names the entry being
                    // processed.
                    entry = item.getName();
                    scanned++;
                    if (scanned > ENTRY_LIMIT) {
                        throw reject("entry-limit", entry, lastSigners);
                    }
                    try {
                        // Any IOException from WeltPayloadSpace.path rejects the name as
                        // entry-path; the returned value is not used.
                        WeltPayloadSpace.path(entry);
                    } catch (IOException exception) {
                        throw reject("entry-path", entry, lastSigners);
                    }
                    // Rejects a name that appears twice. The check runs before the directory and
                    // META-INF skips, so those names are covered too.
                    if (!names.add(entry)) {
                        throw reject("duplicate-entry", entry, lastSigners);
                    }
                    if (item.isDirectory()) {
                        continue;
                    }
                    // Signature files under META-INF are not themselves signed, so they are
                    // skipped here. They still count towards ENTRY_LIMIT and the duplicate check.
                    if (entry.startsWith("META-INF/")) {
                        continue;
                    }

                    boolean manifestEntry = entry.equals("AndroidManifest.xml");
                    ByteArrayOutputStream copy = manifestEntry ? new ByteArrayOutputStream() : null;
                    // The stream is always drained fully, because a verified entry's certificates
                    // are available only after all its bytes have been read.
                    try (InputStream input = jar.getInputStream(item)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            expanded += read;
                            if (expanded > EXPANDED_LIMIT) {
                                throw reject("expanded-limit", entry, lastSigners);
                            }
                            if (copy != null) {
                                // Written as size > limit - read so the sum cannot overflow. For
                                // example, with 4 MiB minus 100 bytes already stored, a 64 KiB
                                // read is refused before it is appended.
                                if (copy.size() > MANIFEST_LIMIT - read) {
                                    throw reject("manifest-limit", entry, lastSigners);
                                }
                                copy.write(buffer, 0, read);
                            }
                        }
                    }

                    // getCertificates yields null for an entry no signature covers, which leaves
                    // signers empty. The TreeSet sorts and removes duplicates, so the same
                    // certificates always give an equal set and the same joined text.
                    Certificate[] certificates = item.getCertificates();
                    TreeSet<String> signers = new TreeSet<>();
                    if (certificates != null) {
                        for (Certificate certificate : certificates) {
                            signers.add(hex(sha256().digest(certificate.getEncoded())));
                        }
                    }
                    // Updated before the checks so that rejection logs name this entry's signers
                    // as a sorted comma-joined list, or "none".
                    lastSigners = signers.isEmpty() ? "none" : join(signers);
                    if (signers.isEmpty()) {
                        throw reject("unsigned-entry", entry, lastSigners);
                    }
                    // An entry must carry the expected signer or, when one is given, the original
                    // signer, but not two distinct ones. If expectedSigner equals originalSigner,
                    // both flags are true and the entry is accepted.
                    boolean replacement = signers.contains(expectedSigner);
                    boolean recognizedOriginal = !originalSigner.isEmpty()
                            && signers.contains(originalSigner);
                    if (!replacement && !recognizedOriginal) {
                        throw reject("signer-mismatch", entry, lastSigners);
                    }
                    if (replacement && recognizedOriginal
                            && !expectedSigner.equals(originalSigner)) {
                        throw reject("multiple-signers", entry, lastSigners);
                    }
                    // The first checked entry fixes the signer set, and every later entry must
                    // match it exactly. An entry with an extra certificate, or one signed by a
                    // different accepted signer, is rejected as mixed-signers.
                    if (seenSigners != null && !seenSigners.equals(signers)) {
                        throw reject("mixed-signers", entry, lastSigners);
                    }
                    seenSigners = signers;
                    // Because every entry's set is equal, this resolves to the same value on each
                    // pass.
                    signer = replacement ? expectedSigner : originalSigner;
                    // The manifest bytes are kept only after the manifest entry has passed every
                    // signer check.
                    if (copy != null) {
                        manifest = copy.toByteArray();
                    }
                    entries++;
                }
            }

            // Fails an archive that holds only directories or META-INF entries.
            if (entries == 0) {
                throw reject("empty-apk", "", "");
            }
            // Without an expected package the manifest is never parsed, and Result gets an empty
            // package and shared UID.
            String[] identity = {"", ""};
            if (!expectedPackage.isEmpty()) {
                if (manifest == null) {
                    throw reject("missing-manifest", "AndroidManifest.xml", lastSigners);
                }
                identity = ManifestIdentity.read(manifest);
                if (!expectedPackage.equals(identity[0])) {
                    throw reject("package-mismatch", "AndroidManifest.xml", lastSigners);
                }
                // An empty expectedSharedUid skips this check. "NONE" demands that the manifest
                // has no android:sharedUserId, which read reports as "", and any other value must
                // match exactly.
                String expectedUid = expectedSharedUid.equals("NONE") ? "" : expectedSharedUid;
                if (!expectedSharedUid.isEmpty() && !expectedUid.equals(identity[1])) {
                    throw reject("shared-uid-mismatch", "AndroidManifest.xml", lastSigners);
                }
            }
            // Re-hashing after the walk detects a file that was replaced or modified while it was
            // being read, so the returned hash describes the bytes that were checked.
            if (!sourceHash.equals(hash(apk))) {
                throw new VerificationException(HASH_MISMATCH, "source-changed", entry, lastSigners);
            }
            Result result = new Result(sourceHash, signer, identity[0], identity[1], entries);
            System.err.println("WELT_ARCHIVE_OK role=" + safe(role)
                    + " path=" + safe(apkPath)
                    + " sha256=" + sourceHash
                    + " signer=" + signer
                    + " package=" + safe(identity[0])
                    + " shared_uid=" + safe(identity[1])
                    + " entries=" + entries);
            return result;
        } catch (VerificationException exception) {
            failure(apkPath, role, sourceHash, expectedSigner, originalSigner, exception);
            throw exception;
        } catch (SecurityException exception) {
            VerificationException result = reject("entry-digest", entry, lastSigners);
            failure(apkPath, role, sourceHash, expectedSigner, originalSigner, result);
            throw result;
        } catch (ZipException exception) {
            VerificationException result = reject("zip-format", entry, lastSigners);
            failure(apkPath, role, sourceHash, expectedSigner, originalSigner, result);
            throw result;
        } catch (IOException exception) {
            VerificationException result = new VerificationException(IO_FAILURE, "archive-io", entry, lastSigners);
            failure(apkPath, role, sourceHash, expectedSigner, originalSigner, result);
            throw result;
        } catch (CertificateEncodingException exception) {
            VerificationException result = reject("certificate-format", entry, lastSigners);
            failure(apkPath, role, sourceHash, expectedSigner, originalSigner, result);
            throw result;
        }
    }

    /**
     * Joins values in the TreeSet's sorted order with commas and no spaces. An empty set gives an
     * empty string, which safe then logs as "none".
     */
    private static String join(TreeSet<String> values) {
        StringBuilder output = new StringBuilder();
        for (String value : values) {
            if (output.length() > 0) {
                output.append(',');
            }
            output.append(value);
        }
        return output.toString();
    }

    /**
     * Writes one stderr line per rejection. sourceHash and expectedSigner are printed without safe
     * because sourceHash is fixed text or hex, and failure is called only after expectedSigner
     * passed fingerprint.
     */
    private static void failure(String apkPath, String role, String sourceHash, String expectedSigner,
            String originalSigner, VerificationException exception) {
        System.err.println("WELT_ARCHIVE_REJECTED role=" + safe(role)
                + " reason=" + exception.reason
                + " path=" + safe(apkPath)
                + " sha256=" + sourceHash
                + " expected_signer=" + expectedSigner
                + " original_signer=" + safe(originalSigner)
                + " actual_signers=" + safe(exception.actualSigners)
                + " entry=" + safe(exception.entry)
                + " status=" + exception.status);
    }

    /**
     * Two arguments run a signer-only check with role "legacy", and seven arguments map in order
     * onto verify's parameters. Argument rejections, whether from here or from verify's first
     * check, are logged here because they occur before verify's own logging starts; every other
     * exception's status is simply returned.
     */
    public static int command(String[] arguments) {
        try {
            if (arguments.length == 2) {
                verify(arguments[0], arguments[1], "", "", "", "legacy", "");
            } else if (arguments.length == 7) {
                verify(arguments[0], arguments[1], arguments[2], arguments[3], arguments[4],
                        arguments[5], arguments[6]);
            } else {
                throw reject("arguments", "", "");
            }
            // The stdout marker is printed only on success, after verify has already logged its OK
            // line.
            System.out.println("ARCHIVE_CERT_OK");
            return 0;
        } catch (VerificationException exception) {
            if (exception.reason.equals("arguments")) {
                System.err.println("WELT_ARCHIVE_REJECTED reason=arguments status=" + REJECTED);
            }
            return exception.status;
        }
    }

    public static void main(String[] arguments) {
        System.exit(command(arguments));
    }

    /**
     * A small reader of Android binary XML. It walks top-level chunks in order, records the single
     * string pool, tracks element nesting, and takes package and android:sharedUserId from the one
     * manifest root element. The pool fields are set when the pool chunk is seen; before that,
     * stringCount is 0, so every string lookup fails.
     */
    private static final class ManifestIdentity {
        private final byte[] bytes;
        private int stringEnd;
        private int stringCount;
        private int flags;
        private int stringOffsets;
        private int stringDataStart;

        private ManifestIdentity(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Malformed bytes, including any array overrun the explicit bounds checks miss, all become
         * a single manifest-format rejection.
         */
        static String[] read(byte[] bytes) throws VerificationException {
            try {
                return new ManifestIdentity(bytes).read();
            } catch (IOException exception) {
                throw reject("manifest-format", "AndroidManifest.xml", "");
            } catch (IndexOutOfBoundsException exception) {
                throw reject("manifest-format", "AndroidManifest.xml", "");
            }
        }

        /**
         * Reads a little-endian 16-bit value after checking both bytes exist; for example bytes
         * 0x03 0x00 give 3.
         */
        private int u16(int offset) throws IOException {
            if (offset < 0 || offset > bytes.length - 2) {
                throw new IOException("Invalid manifest offset");
            }
            return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
        }

        /**
         * Combines two little-endian halves. A set top bit yields a negative int, and 0xffffffff
         * compares equal to -1.
         */
        private int u32(int offset) throws IOException {
            return u16(offset) | (u16(offset + 2) << 16);
        }

        /**
         * Used wherever a size, count or offset is expected, so a value with the top bit set is
         * refused instead of being used as a negative size.
         */
        private int positive(int offset) throws IOException {
            int value = u32(offset);
            if (value < 0) {
                throw new IOException("Invalid manifest size");
            }
            return value;
        }

        /**
         * Reads a string-pool length of one byte, or two when the first byte has its high bit set;
         * for example 0x81 0x02 give (0x01 << 8) | 0x02 = 258. The cursor moves past the length
         * bytes, which must stay below stringEnd.
         */
        private int utf8Length(int[] cursor) throws IOException {
            if (cursor[0] >= stringEnd) {
                throw new IOException("Invalid UTF8 string");
            }
            int first = bytes[cursor[0]++] & 0xff;
            if ((first & 0x80) != 0) {
                if (cursor[0] >= stringEnd) {
                    throw new IOException("Invalid UTF8 length");
                }
                first = ((first & 0x7f) << 8) | (bytes[cursor[0]++] & 0xff);
            }
            return first;
        }

        /**
         * Finds the string's offset in the pool's offset table, then decodes it. The UTF-8 form
         * (flag 0x100) and the UTF-16 form must each end in a zero terminator inside the pool.
         */
        private String string(int index) throws IOException {
            if (index < 0 || index >= stringCount) {
                throw new IOException("Invalid manifest string index");
            }
            int itemOffset = positive(stringOffsets + index * 4);
            if (itemOffset > stringEnd - stringDataStart) {
                throw new IOException("Invalid manifest string offset");
            }
            int[] cursor = {stringDataStart + itemOffset};
            if ((flags & 0x100) != 0) {
                // A UTF-8 entry stores its character count first and then its byte count; only the
                // byte count is used to decode.
                utf8Length(cursor);
                int byteLength = utf8Length(cursor);
                // The byteLength bytes plus the one-byte terminator must all fit before stringEnd.
                if (byteLength > stringEnd - cursor[0] - 1
                        || bytes[cursor[0] + byteLength] != 0) {
                    throw new IOException("Invalid UTF8 string size");
                }
                return decode(cursor[0], byteLength, StandardCharsets.UTF_8);
            }

            // Reads the UTF-16 length in code units, extended to 31 bits when the high bit is set;
            // for example 0x8001 followed by 0x0000 gives 0x10000.
            int length = u16(cursor[0]);
            cursor[0] += 2;
            if ((length & 0x8000) != 0) {
                length = ((length & 0x7fff) << 16) | u16(cursor[0]);
                cursor[0] += 2;
            }
            // The length units plus the two-byte terminator must fit before stringEnd.
            if (length < 0 || length > (stringEnd - cursor[0] - 2) / 2
                    || u16(cursor[0] + length * 2) != 0) {
                throw new IOException("Invalid UTF16 string size");
            }
            return decode(cursor[0], length * 2, StandardCharsets.UTF_16LE);
        }

        /**
         * Decodes strictly: malformed or unmappable bytes raise an error instead of being
         * replaced.
         */
        private String decode(int offset, int length, Charset charset) throws IOException {
            try {
                return charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes, offset, length))
                        .toString();
            } catch (CharacterCodingException exception) {
                throw new IOException("Invalid manifest encoding");
            }
        }

        /**
         * Uses the raw string index at +8 when one is present. Otherwise the typed value must be 8
         * bytes long with type 0x03 (string), and its data at +16 is used as a string index.
         */
        private String attributeValue(int offset) throws IOException {
            int raw = u32(offset + 8);
            if (raw != 0xffffffff) {
                return string(raw);
            }
            if (u16(offset + 12) != 0x0008 || (bytes[offset + 15] & 0xff) != 0x03) {
                throw new IOException("Expected manifest string attribute");
            }
            return string(u32(offset + 16));
        }

        private String[] read() throws IOException {
            // The file must start with an XML chunk of type 0x0003 with header size 8, and its
            // declared size must equal the byte count, so no trailing data is allowed.
            if (bytes.length < 8 || u16(0) != 0x0003 || u16(2) != 8 || positive(4) != bytes.length) {
                throw new IOException("Invalid binary XML header");
            }

            String packageName = null;
            String sharedUid = "";
            ArrayList<String> elements = new ArrayList<>();
            int rootCount = 0;
            int offset = 8;
            // Steps through chunks by their declared size, and each chunk must lie wholly inside
            // the buffer. Because size is at least headerSize, which is at least 8, the offset
            // always advances. Unknown chunk types are skipped.
            while (offset < bytes.length) {
                int type = u16(offset);
                int headerSize = u16(offset + 2);
                int size = positive(offset + 4);
                if (headerSize < 8 || size < headerSize || size > bytes.length - offset) {
                    throw new IOException("Invalid XML chunk");
                }

                if (type == 0x0001) {
                    // Allows only one string pool, and it must come before any element.
                    if (stringEnd != 0 || headerSize < 28) {
                        throw new IOException("Invalid string pool");
                    }
                    stringEnd = offset + size;
                    stringCount = positive(offset + 8);
                    flags = u32(offset + 16);
                    int stringsStart = positive(offset + 20);
                    // The offset table must fit inside the chunk, and the string data must start
                    // after the table and inside the chunk.
                    if (stringCount > (size - headerSize) / 4
                            || stringsStart < headerSize + stringCount * 4
                            || stringsStart >= size) {
                        throw new IOException("Invalid string pool offsets");
                    }
                    stringOffsets = offset + headerSize;
                    stringDataStart = offset + stringsStart;
                } else if (type == 0x0102) {
                    // Refuses an element opened while 256 elements are already open, or any
                    // element before the string pool.
                    if (headerSize != 16 || size < 36 || stringEnd == 0 || elements.size() >= 256) {
                        throw new IOException("Invalid start element");
                    }
                    String name = string(u32(offset + 20));
                    elements.add(name);
                    if (elements.size() == 1) {
                        rootCount++;
                        if (rootCount != 1 || !name.equals("manifest")) {
                            throw new IOException("Invalid manifest root");
                        }
                        int attributeCount = u16(offset + 28);
                        int attributeSize = u16(offset + 26);
                        int attributeStart = u16(offset + 24);
                        // The attribute array must fit in the element's extension. For example,
                        // with size 96 and headerSize 16, available is 80, so attributeStart 20
                        // with attributeSize 20 allows at most 3 attributes.
                        int available = size - headerSize;
                        if (attributeStart < 20 || attributeSize < 20 || attributeCount > 1024
                                || attributeStart > available
                                || attributeCount > (available - attributeStart) / attributeSize) {
                            throw new IOException("Invalid manifest attributes");
                        }
                        int sharedAttributes = 0;
                        for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++) {
                            int attribute = offset + headerSize + attributeStart + attributeIndex * attributeSize;
                            int namespace = u32(attribute);
                            int attributeName = u32(attribute + 4);
                            String label = string(attributeName);
                            // The package attribute counts only when it has no namespace
                            // (0xffffffff, read as -1), and it may appear once.
                            if (label.equals("package") && namespace == 0xffffffff) {
                                if (packageName != null) {
                                    throw new IOException("Duplicate package");
                                }
                                packageName = attributeValue(attribute);
                            }
                            // sharedUserId counts only in the Android resource namespace;
                            // attributes with the same name in other namespaces are ignored.
                            if (label.equals("sharedUserId") && namespace != 0xffffffff) {
                                if (!string(namespace).equals("http://schemas.android.com/apk/res/android")) {
                                    continue;
                                }
                                sharedAttributes++;
                                if (sharedAttributes != 1) {
                                    throw new IOException("Duplicate shared UID");
                                }
                                sharedUid = attributeValue(attribute);
                            }
                        }
                    }
                } else if (type == 0x0103) {
                    // Pops the innermost open element, whose name must match the end tag, so
                    // misnested or extra end elements fail.
                    if (headerSize != 16 || size < 24 || elements.isEmpty()
                            || !elements.remove(elements.size() - 1).equals(string(u32(offset + 20)))) {
                        throw new IOException("Invalid end element");
                    }
                }
                offset += size;
            }
            // Requires exactly one root, every element closed, and a dotted package with at least
            // two segments. For example "a.b" passes, while "app" fails the pattern.
            if (rootCount != 1 || !elements.isEmpty() || packageName == null
                    || !packageName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) {
                throw new IOException("Invalid package identity");
            }
            return new String[] {packageName, sharedUid};
        }
    }
}
