/*
 * Runs WeltApkArchive.command on an APK signed by TestApk and checks its exit status and output. A
 * correct APK prints ARCHIVE_CERT_OK on stdout and reports the signer, package and shared uid on
 * stderr. A copy with one changed entry, or an unexpected package name, exits with status 4, and
 * stderr names the reason.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeltApkArchiveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The arguments go in this order: APK path, expected signer hash, an empty string, package,
     * shared uid, "launcher" and a final empty string; only the package argument changes between
     * calls.
     */
    private static String[] check(File apk, String signer, String packageName) throws Exception {
        return TestApk.capture(() -> WeltApkArchive.command(new String[] {
                apk.getPath(), signer, "", packageName, "android.uid.system", "launcher", ""}));
    }

    @Test public void acceptsSignedApkAndRejectsChangedEntryOrWrongPackage() throws Exception {
        File dir = folder.getRoot();
        File apk = TestApk.build(dir, "com.welt.launcher", "android.uid.system");
        String signer = TestApk.signer(dir);

        String[] accepted = check(apk, signer, "com.welt.launcher");
        // stderr is the assertion message, so a failing status shows the reason the command
        // printed.
        assertEquals(accepted[2], "0", accepted[0]);
        assertEquals("ARCHIVE_CERT_OK\n", accepted[1]);
        assertTrue(accepted[2], accepted[2].contains("signer=" + signer));
        assertTrue(accepted[2], accepted[2].contains("package=com.welt.launcher"));
        assertTrue(accepted[2], accepted[2].contains("shared_uid=android.uid.system"));

        File changed = new File(dir, "changed.apk");
        // Each entry is copied under its own name, META-INF signature files included, so the
        // signature still lists assets/note.txt. Only that entry's bytes change from "note" to
        // "edit", which makes its digest mismatch.
        try (ZipFile source = new ZipFile(apk); ZipOutputStream target = new ZipOutputStream(new FileOutputStream(changed))) {
            for (Enumeration<? extends ZipEntry> entries = source.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                target.putNextEntry(new ZipEntry(entry.getName()));
                target.write(entry.getName().equals("assets/note.txt") ? "edit".getBytes() : source.getInputStream(entry).readAllBytes());
            }
        }
        String[] tampered = check(changed, signer, "com.welt.launcher");
        assertEquals("4", tampered[0]);
        assertTrue(tampered[2], tampered[2].contains("reason=entry-digest"));

        String[] wrongPackage = check(apk, signer, "com.welt.other");
        assertEquals("4", wrongPackage[0]);
        assertTrue(wrongPackage[2], wrongPackage[2].contains("reason=package-mismatch"));
    }
}
