/*
 * Serves read-only file descriptors and name/size rows for two kinds of URI: per-session files
 * under the app's files directory, and two autorun files under its cache directory. Every request
 * goes through resolve. It maps only an allow-listed URI shape to a File and throws
 * FileNotFoundException for anything else, including a missing file. No write operation is
 * supported.
 */
package com.minetor.installer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Только чтение файлов сессий и общих файлов автозапуска. */
public final class ShareProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Session URIs need exactly three segments: the literal session, an id of 10 to 20 digits
        // (so it cannot hold separators or dots), and one of four fixed file names.
        if (segments.size() == 3 && "session".equals(segments.get(0)) && segments.get(1).matches("[0-9]{10,20}")
                && ("install.log".equals(segments.get(2)) || "backup.tar".equals(segments.get(2))
                || "session.json".equals(segments.get(2)) || "restore.sh".equals(segments.get(2)))) {
            File f = new File(new File(new File(getContext().getFilesDir(), "sessions"), segments.get(1)), segments.get(2));
            if (!f.isFile()) throw new FileNotFoundException();
            return f;
        }
        String name = uri.getLastPathSegment();
        if (!"yfautorun.sh".equals(name) && !"yfautorun.md5".equals(name)) throw new FileNotFoundException();
        // Comparing the whole path with /name rejects URIs whose last segment matches but which
        // have more segments, such as /a/yfautorun.sh.
        if (!("/" + name).equals(uri.getPath())) throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "share"), name);
        if (!f.isFile()) throw new FileNotFoundException();
        return f;
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain r, including w or rw, is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        // An unresolvable URI yields a null cursor rather than an exception.
        try {
            File f = resolve(uri);
            // Without a projection the row reports display name and size; requested columns it
            // does not know stay null.
            String[] cols = columns != null ? columns : new String[] {"_display_name", "_size"};
            MatrixCursor c = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                if ("_display_name".equals(cols[i])) row[i] = f.getName();
                if ("_size".equals(cols[i])) row[i] = f.length();
            }
            c.addRow(row);
            return c;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
