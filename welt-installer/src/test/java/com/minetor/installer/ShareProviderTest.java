/*
 * A Robolectric test that starts MainActivity, which is expected to leave exactly one session
 * directory holding install.log, then drives ShareProvider through content URIs. The provider must
 * serve that log and the autorun files read-only and refuse everything else. refused() asserts
 * that openFile throws FileNotFoundException. The autorun files become servable only after the
 * activity's autorun button is clicked.
 */
package com.minetor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    /**
     * Paths must start with "/" because they are appended directly after the authority.
     */
    private static Uri uri(String path) { return Uri.parse("content://" + MainActivity.AUTHORITY + path); }

    private static void refused(ShareProvider provider, String path, String mode) {
        try {
            provider.openFile(uri(path), mode);
            fail(path + " " + mode);
        } catch (FileNotFoundException expected) {
        }
    }

    /** The session's install.log and the autorun files, read only, nothing else. */
    @Test public void sharesSessionLogAndAutorunFilesOnly() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShareProvider provider = Robolectric.setupContentProvider(ShareProvider.class, MainActivity.AUTHORITY);
        File[] sessions = new File(activity.getFilesDir(), "sessions").listFiles();
        assertEquals(1, sessions.length);
        File log = new File(sessions[0], "install.log");
        String path = "/session/" + sessions[0].getName() + "/install.log";
        // The bytes read through the descriptor must equal the file on disk exactly, compared as
        // UTF-8 text.
        try (ParcelFileDescriptor fd = provider.openFile(uri(path), "r")) {
            assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"),
                    new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), "UTF-8"));
        }
        // The single row carries the display name in column 0 and the size in bytes in column 1.
        try (Cursor row = provider.query(uri(path), null, null, null, null)) {
            row.moveToFirst();
            assertEquals("install.log", row.getString(0));
            assertEquals(log.length(), row.getLong(1));
        }
        refused(provider, path, "w");
        refused(provider, path, "rw");
        refused(provider, "/session/" + sessions[0].getName() + "/other.log", "r");
        refused(provider, "/session/" + sessions[0].getName() + "/x/install.log", "r");
        // An unknown session name makes query return null rather than throw.
        assertNull(provider.query(uri("/session/1/install.log"), null, null, null, null));

        // Before the button is clicked, the script is not served.
        refused(provider, "/yfautorun.sh", "r");
        // The button is found by its label prefix, so renaming the label breaks this test; the
        // click is expected to write share/yfautorun.sh into the cache directory.
        for (android.view.View view : activity.findViewById(android.R.id.content).getTouchables()) {
            if (view instanceof Button && ((Button) view).getText().toString().startsWith("Файлы автозапуска")) view.performClick();
        }
        byte[] script = Files.readAllBytes(new File(activity.getCacheDir(), "share/yfautorun.sh").toPath());
        StringBuilder md5 = new StringBuilder();
        // Lowercase two-digit hex per byte; the provider's yfautorun.md5 must contain exactly this
        // string with no trailing newline.
        for (byte b : MessageDigest.getInstance("MD5").digest(script)) md5.append(String.format("%02x", b & 0xff));
        try (ParcelFileDescriptor fd = provider.openFile(uri("/yfautorun.md5"), "r")) {
            assertEquals(md5.toString(), new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), "UTF-8"));
        }
        // A nested path and write mode are refused for the autorun files too.
        refused(provider, "/a/yfautorun.sh", "r");
        refused(provider, "/yfautorun.sh", "w");
    }
}
