/*
 * Stands in for the head unit's SystemClock: Robolectric's paused clock, moved forward with wall
 * time by a daemon thread, and a sleep that really sleeps.
 */
package welt.stub.host;

import android.os.SystemClock;
import java.time.Duration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class WallClock extends ShadowPausedSystemClock {
    private static long last;

    @Implementation
    protected static void sleep(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        boolean interrupted = false;
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        tick();
        if (interrupted) Thread.currentThread().interrupt();
    }

    // Advances the fake clock by the wall time passed since the last tick.
    private static synchronized void tick() {
        long now = System.nanoTime();
        if (now > last) ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
        last = now;
    }

    static void start() {
        last = System.nanoTime();
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
                tick();
            }
        }, "welt-wall-clock");
        thread.setDaemon(true);
        thread.start();
    }
}
