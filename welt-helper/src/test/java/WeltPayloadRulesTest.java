/*
 * Calls the parsing rules of WeltSntpResult and WeltPayloadSpace directly rather than through the
 * command line. Each accepted form is checked by value, and each rejected form must throw
 * IOException; any other exception type fails the test. Sntp results are written to fresh
 * temporary files, and model archives are built in memory by zip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The parse rules of WeltSntpResult and WeltPayloadSpace. */
public class WeltPayloadRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private long offset(String json) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), json);
        return WeltSntpResult.offset(file.getPath());
    }

    private void refused(String json) throws Exception {
        try {
            offset(json);
            fail("accepted " + json);
        } catch (IOException expected) {
        }
    }

    private static String result(String offset) {
        return "{\"ok\":true,\"request_time_success\":true,\"ntp_minus_device_ms\":" + offset + "}";
    }

    @Test public void sntpNumbers() throws Exception {
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so the offset must be
        // parsed as an integer to keep it. The string "-0" reads as 0.
        assertEquals(9007199254740993L, offset(result("9007199254740993")));
        assertEquals(0L, offset(result("-0")));
        // Refused in turn: a leading zero, a fraction, a trailing dot, a bare exponent, a double
        // sign, an array, and a 20-digit value beyond the range of long.
        for (String bad : new String[] {"-012", "1.5", "1.", "1e", "--1", "[1]", "99999999999999999999"}) refused(result(bad));
        refused("{\"ok\":true,\"request_time_success\":false,\"ntp_minus_device_ms\":5}");
        // request_time_success must be the literal true, not false and not a string. ok must also
        // be true.
        refused("{\"ok\":true,\"request_time_success\":\"true\",\"ntp_minus_device_ms\":5}");
        refused("{\"ok\":false,\"request_time_success\":true,\"ntp_minus_device_ms\":5}");
    }

    @Test public void sntpStringsDuplicatesAndShape() throws Exception {
        assertEquals(7L, offset("{\"note\":\"\\u00e9\\n\\/\",\"ok\":true,\"request_time_success\":true,\"ntp_minus_device_ms\":7}"));
        refused("{\"note\":\"\\x\"," + result("7").substring(1));
        refused("{\"note\":\"\\u00g9\"," + result("7").substring(1));
        refused("{\"note\":\"a\tb\"," + result("7").substring(1));
        refused("{\"\\u006fk\":true," + result("7").substring(1));
        refused(result("7") + " x");
        refused("{\"inner\":{\"a\":1}," + result("7").substring(1));
        StringBuilder padded = new StringBuilder(result("7"));
        while (padded.length() <= WeltSntpResult.MAX_BYTES) padded.insert(1, ' ');
        refused(padded.toString());
    }

    private static void unsafe(String name) {
        try {
            WeltPayloadSpace.path(name);
            fail("accepted " + name);
        } catch (IOException expected) {
        }
    }

    @Test public void payloadPathsAndSums() throws Exception {
        WeltPayloadSpace.path("a/b/");
        // A trailing slash is accepted, and 16 segments are accepted where the 17-segment name in
        // the list below is refused.
        WeltPayloadSpace.path("a/b/c/d/e/f/g/h/i/j/k/l/m/n/o/p");
        // Refused in turn: empty, absolute, an empty segment, ".", "..", a backslash, and a colon.
        for (String bad : new String[] {"", "/a", "a//b", "a/./b", "../a", "a\\b", "c:x", "a/b/c/d/e/f/g/h/i/j/k/l/m/n/o/p/q"}) unsafe(bad);
        try {
            WeltPayloadSpace.add(Long.MAX_VALUE, 1);
            fail("overflow");
        } catch (IOException expected) {
        }
        try {
            // A negative size stands for an unknown size and is refused, as is a sum that would
            // overflow long.
            WeltPayloadSpace.add(-1, 1);
            fail("unknown size");
        } catch (IOException expected) {
        }
    }

    /**
     * The arguments are name and size pairs, and each entry is filled with that many zero bytes.
     */
    private static byte[] zip(String... namesAndSizes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndSizes.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndSizes[i]));
                zip.write(new byte[Integer.parseInt(namesAndSizes[i + 1])]);
            }
        }
        return bytes.toByteArray();
    }

    @Test public void modelArchiveLimits() throws Exception {
        // The expected 30 is the sum of the uncompressed sizes of the two entries, 10 and 20,
        // including the one inside directory d.
        assertEquals(30L, WeltPayloadSpace.modelSize(new ByteArrayInputStream(zip("a", "10", "d/b", "20"))));
        // Refused in turn: an archive with no entries, an empty entry, an entry name that leaves
        // the archive, and a directory entry holding data.
        for (byte[] bad : new byte[][] {zip(), zip("a", "0"), zip("../a", "1"), zip("d/", "1")}) {
            try {
                WeltPayloadSpace.modelSize(new ByteArrayInputStream(bad));
                fail("accepted model");
            } catch (IOException expected) {
            }
        }
    }
}
