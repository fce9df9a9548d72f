/*
 * Writes a timestamped, thread-tagged install log into a fresh per-session directory under the
 * app's files directory. Every line is forced to disk before log returns.
 */
package com.minetor.installer;

import android.content.Context;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DurableJournal implements Closeable {
    private final File directory; private final FileOutputStream stream;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
    private boolean closed;
    public DurableJournal(Context c) throws IOException {
        File root = new File(c.getFilesDir(), "sessions"); if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Не создать каталог журналов");
        // The directory name starts at the current time in milliseconds and increments until an
        // unused name is found. A failed mkdir on a free name aborts instead of retrying.
        long t = System.currentTimeMillis(); while (true) { File d = new File(root, Long.toString(t++)); if (!d.exists()) { if (d.mkdir()) { directory = d; break; } else throw new IOException("Не создать сессию журнала"); } }
        stream = new FileOutputStream(new File(directory, "install.log"), true);
        log("WELT Installer 0.6.0 · приложение открыто; Android " + Build.VERSION.RELEASE + " / API" + Build.VERSION.SDK_INT);
    }
    public File directory() { return directory; }
    /**
     * Returns false rather than throwing when logging itself fails; that secondary error is
     * attached to cause as suppressed.
     */
    public boolean failure(String operation, Throwable cause) {
        try { log(ExceptionLog.format(operation, cause)); return true; }
        catch (RuntimeException secondary) { if (secondary != cause) cause.addSuppressed(secondary); return false; }
    }
    /**
     * Synchronization also guards the shared SimpleDateFormat, which is not thread-safe. Calls
     * after close are silently dropped, and write or sync failures surface as
     * IllegalStateException.
     */
    public synchronized void log(String text) { if (closed) return; try { stream.write((format.format(new Date())+" ["+Thread.currentThread().getName()+"] "+text + "\n").getBytes("UTF-8")); stream.flush(); stream.getFD().sync(); } catch(IOException e){ throw new IllegalStateException("Не удалось сохранить подробный журнал", e); } }
    /**
     * closed is set only after the stream closes successfully, so a failed flush or sync leaves
     * the journal open.
     */
    @Override public synchronized void close() throws IOException { if (!closed) { stream.flush(); stream.getFD().sync(); stream.close(); closed = true; } }
}
