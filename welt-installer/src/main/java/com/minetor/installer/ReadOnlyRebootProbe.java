/*
 * Returns the probed reboot state only after RebootPolicy.requireSafe accepts it. On a failure
 * that AdbClient.isStartupBeforeBody recognises, it reports, reconnects and re-verifies, then
 * probes once more.
 */
package com.minetor.installer;

/** Reboot state probe with one reconnect retry on an early startup failure. */
public final class ReadOnlyRebootProbe {
    public interface Operations {
        String probe() throws Exception;
        void retrying(Exception cause);
        void reconnectAndVerifyIdentityAndRoot() throws Exception;
    }

    private ReadOnlyRebootProbe() {}

    public static String check(Operations operations) throws Exception {
        boolean retried = false;
        while (true) {
            try {
                String state = operations.probe();
                RebootPolicy.requireSafe(state);
                return state;
            } catch (Exception failure) {
                // A second failure, or any other kind of failure, is rethrown unchanged. A failed
                // reconnect propagates without another probe.
                if (retried || !AdbClient.isStartupBeforeBody(failure)) throw failure;
                operations.retrying(failure);
                operations.reconnectAndVerifyIdentityAndRoot();
                retried = true;
            }
        }
    }
}
