/*
 * Drives WeltInstallerHelper.command through TestApk.capture and compares its status, stdout and
 * stderr.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeltInstallerHelperTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static String[] helper(String... arguments) throws Exception {
        return TestApk.capture(() -> WeltInstallerHelper.command(arguments));
    }

    private File file(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test public void hashAndRestoreCheck() throws Exception {
        File file = file("restore.sh", "abc");
        // SHA-256 of the three bytes "abc", written to restore.sh just above.
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertArrayEquals(new String[] {"0", sha + "  " + file.getPath() + "\n", ""}, helper("hash", file.getPath()));
        assertEquals("0", helper("verify-restore", file.getPath(), sha)[0]);
        // Replacing every 'b' gives a different hash, so verify-restore returns FAILED (1). An
        // unknown command name such as "digest" falls through to the usage text and status 2.
        assertEquals("1", helper("verify-restore", file.getPath(), sha.replace('b', 'c'))[0]);
        String[] usage = helper("digest", file.getPath());
        assertEquals("2", usage[0]);
        assertTrue(usage[2].startsWith("usage:"));
    }

    @Test public void spaceOfApkWithModel() throws Exception {
        File apk = TestApk.build(folder.getRoot(), "com.welt.radio", "android.uid.system");
        String[] space = helper("space", apk.getPath());
        assertEquals(space[2], "0", space[0]);
        long model = new java.util.zip.ZipFile(apk).getEntry("assets/model.zip").getSize();
        // The expected apkExpandedBytes is the stored size of assets/model.zip plus the 4 bytes of
        // note.txt. runtimeExtractedBytes is the 3000-byte weights.bin inside the model.
        // installExpandedBytes is the sum of those two and the 1048576-byte reserve.
        long apkBytes = model + 4;
        assertEquals("apkExpandedBytes=" + apkBytes + "\nruntimeExtractedBytes=3000\nruntimeTemporaryBytes=0\n"
                + "runtimeReserveBytes=1048576\ninstallExpandedBytes=" + (apkBytes + 3000 + 1048576) + "\n", space[1]);
    }

    @Test public void sntpOffsetStatuses() throws Exception {
        String good = file("good.json", "{\"ok\":true,\"request_time_success\":true,\"ntp_minus_device_ms\":-1500}").getPath();
        assertArrayEquals(new String[] {"0", "-1500\n", ""}, helper("sntp-offset", good));
        // A path with a "." segment still names the same file and gives status 0.
        assertEquals("0", helper("sntp-offset", folder.getRoot() + "/./good.json")[0]);
        String offline = file("offline.json", "{\"ok\":true,\"request_time_success\":false}").getPath();
        // A result with request_time_success false gives status 20. A duplicated "ok" key makes
        // the file invalid and gives 21 with reason=invalid-result.
        assertEquals("20", helper("sntp-offset", offline)[0]);
        String duplicate = file("duplicate.json", "{\"ok\":true,\"ok\":true,\"request_time_success\":true,\"ntp_minus_device_ms\":1}").getPath();
        String[] invalid = helper("sntp-offset", duplicate);
        assertEquals("21", invalid[0]);
        assertTrue(invalid[2].contains("reason=invalid-result"));
    }
}
