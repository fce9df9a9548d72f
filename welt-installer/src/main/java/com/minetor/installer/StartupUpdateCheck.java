/*
 * Fetches the update metadata on one background thread while a watchdog thread holds the same
 * deadline. start schedules the alarm first and then submits the fetch. Whichever of the two
 * reaches finish first wins through the done flag, and finish then cancels the alarm and shuts
 * both executors down. close sets done and closed together, so no listener call can follow it. The
 * listener runs on the network or watchdog thread, never on the caller's.
 */
package com.minetor.installer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** One startup update check bounded by a single deadline; callbacks after close are suppressed. */
final class StartupUpdateCheck implements Closeable {
    interface Listener { void completed(UpdateManifest.Offer offer, String status); }
    /**
     * fetch must give up by deadlineNanos, a System.nanoTime value; cancel may be called from
     * another thread while fetch runs.
     */
    interface Transport { byte[] fetch(long deadlineNanos) throws Exception; void cancel(); }

    static final int TIMEOUT_MS = 8000;
    private final String current;
    private final Listener listener;
    private final Transport transport;
    private final int timeout;
    private final ExecutorService network;
    private final ScheduledExecutorService watchdog;
    /**
     * started makes start one-shot, done allows a single finish, and closed silences the listener
     * and any late start.
     */
    private final AtomicBoolean started = new AtomicBoolean(), done = new AtomicBoolean(), closed = new AtomicBoolean();
    private volatile Future<?> operation;
    private volatile ScheduledFuture<?> alarm;

    StartupUpdateCheck(String current, Listener listener) { this(current, listener, new HttpTransport(), TIMEOUT_MS); }
    StartupUpdateCheck(String current, Listener listener, Transport transport, int timeout) {
        this(current, listener, transport, timeout, threads());
    }

    StartupUpdateCheck(String current, Listener listener, Transport transport, int timeout, ThreadFactory factory) {
        if (timeout < 1 || timeout > TIMEOUT_MS) throw new IllegalArgumentException("Update deadline");
        this.current = current;
        this.listener = listener;
        this.transport = transport;
        this.timeout = timeout;
        network = Executors.newSingleThreadExecutor(factory);
        watchdog = Executors.newSingleThreadScheduledExecutor(factory);
    }

    private static ThreadFactory threads() {
        return new ThreadFactory() { @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "welt-update-check"); t.setDaemon(true); return t;
        }};
    }

    void start() {
        if (closed.get() || !started.compareAndSet(false, true)) return;
        // With timeout 8000 the deadline is now plus 8 000 000 000 ns, and the transport measures
        // against this same instant.
        final long deadline = System.nanoTime() + timeout * 1_000_000L;
        try {
            alarm = watchdog.schedule(new Runnable() { @Override public void run() {
                // finish runs before the transport is cancelled, so the timeout status wins over
                // the exception the disconnect raises inside the fetch.
                finish(null, "Проверка обновления: время ожидания истекло");
                transport.cancel();
                Future<?> active = operation;
                if (active != null) active.cancel(true);
            }}, timeout, TimeUnit.MILLISECONDS);
            // The alarm may already have fired, or close may have run; in that case nothing is
            // submitted.
            if (done.get() || closed.get()) return;
            operation = network.submit(new Runnable() { @Override public void run() {
                try {
                    UpdateManifest.Offer offer = UpdateManifest.parse(transport.fetch(deadline), current);
                    // A fetch that returns after the deadline still counts as a timeout, even if
                    // its body parsed.
                    if (System.nanoTime() > deadline) finish(null, "Проверка обновления: время ожидания истекло");
                    else finish(offer, offer == null ? "Проверка обновления: установлена актуальная версия"
                            : "Доступно обновление приложения " + offer.version);
                } catch (Exception e) {
                    finish(null, "Проверка обновления недоступна (" + e.getClass().getSimpleName() + ")");
                }
            }});
            // Covers an alarm or close that landed while submit was running, before operation was
            // assigned.
            if (done.get() || closed.get()) operation.cancel(true);
        } catch (RejectedExecutionException closing) {
            // Scheduling or submitting to an executor already shut down throws. A closed check
            // stays silent; otherwise finish reports it unless a result was already delivered.
            if (!closed.get()) finish(null, "Проверка обновления недоступна (проверка остановлена)");
        }
    }

    private void finish(UpdateManifest.Offer offer, String status) {
        // Only the first caller passes; later results from the fetch or the alarm are dropped.
        if (!done.compareAndSet(false, true)) return;
        ScheduledFuture<?> timer = alarm;
        if (timer != null) timer.cancel(false);
        try {
            if (!closed.get()) listener.completed(offer, status);
        } finally {
            // The executors are shut down even if the listener throws; shutdown lets a task that
            // is already running complete.
            network.shutdown();
            watchdog.shutdown();
        }
    }

    @Override public void close() {
        closed.set(true);
        done.set(true);
        ScheduledFuture<?> timer = alarm;
        if (timer != null) timer.cancel(false);
        transport.cancel();
        Future<?> active = operation;
        if (active != null) active.cancel(true);
        network.shutdownNow();
        watchdog.shutdownNow();
    }

    static final class HttpTransport implements Transport {
        private volatile HttpsURLConnection connection;
        private volatile boolean cancelled;

        private static int remaining(long deadline) throws IOException {
            // Rounds the time left up to whole milliseconds: 1.5 ms left gives (1 500 000 + 999
            // 999) / 1 000 000 = 2, and nothing left throws SocketTimeoutException.
            long ms = (deadline - System.nanoTime() + 999_999L) / 1_000_000L;
            if (ms <= 0) throw new SocketTimeoutException("Update check deadline");
            return (int) Math.min(Integer.MAX_VALUE, ms);
        }

        @Override public byte[] fetch(long deadline) throws Exception {
            if (cancelled) throw new IOException("Update check cancelled");
            HttpsURLConnection c = (HttpsURLConnection) new URL(UpdateManifest.MANIFEST_URL).openConnection();
            connection = c;
            try {
                // cancelled is checked again here because cancel may have run before the
                // connection was published.
                if (cancelled) throw new IOException("Update check cancelled");
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setRequestMethod("GET");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Accept-Encoding", "identity");
                // Connecting gets at most 3 s of the remaining budget; reading gets all of it.
                c.setConnectTimeout(Math.min(3000, remaining(deadline)));
                c.setReadTimeout(remaining(deadline));
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update check HTTP status");
                // An unknown length (-1) passes here; the loop below enforces the cap on the bytes
                // actually read.
                if (c.getContentLength() > UpdateManifest.MAX_BYTES) throw new IOException("Update metadata is too large");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] b = new byte[2048]; int r;
                    while (true) {
                        if (cancelled) throw new IOException("Update check cancelled");
                        // The read timeout shrinks before every read, so the deadline bounds the
                        // whole body rather than each single read.
                        c.setReadTimeout(remaining(deadline));
                        r = in.read(b);
                        if (r < 0) break;
                        if (out.size() + r > UpdateManifest.MAX_BYTES) throw new IOException("Update metadata is too large");
                        out.write(b, 0, r);
                    }
                }
                remaining(deadline);
                return out.toByteArray();
            } finally {
                c.disconnect();
                connection = null;
            }
        }

        @Override public void cancel() {
            cancelled = true;
            HttpsURLConnection c = connection;
            if (c != null) c.disconnect();
        }
    }
}
