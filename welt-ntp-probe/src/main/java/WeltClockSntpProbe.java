/*
 * Prints one JSON line to standard output with the caller's uid, wall-clock and elapsed-realtime
 * readings and several system resource values. In probe mode it also queries an SNTP server
 * through android.net.SntpClient, reached by reflection, and compares that server's time with the
 * device clock. main checks the arguments, records the "before" readings, optionally probes, then
 * records the "after" readings. Any Throwable is folded into the same JSON object with ok set to
 * false, and the process always exits with status 0.
 */
import android.content.res.Resources;
import android.os.SystemClock;

import org.json.JSONObject;

public final class WeltClockSntpProbe {

    /**
     * Calls a public no-argument method by name and unboxes the result as a Long; a non-long
     * return fails the cast, and main catches that failure.
     */
    private static long value(Object target, String methodName) throws Exception {
        return (Long) target.getClass().getMethod(methodName).invoke(target);
    }

    /**
     * Accepts dot-separated labels of 1 to 63 letters, digits or inner hyphens, an optional
     * trailing dot, and 1 to 253 characters in total; for example "pool.ntp.org." passes, while
     * "-x" and "a b" throw.
     */
    private static String validatedServer(String server) {
        if (server.length() < 1 || server.length() > 253
                || !server.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?")) {
            throw new IllegalArgumentException("Server must be a literal ASCII DNS name, no spaces or shell characters");
        }
        return server;
    }

    public static void main(String[] args) {
        JSONObject out = new JSONObject();
        try {
            boolean probe = args.length > 0 && "probe".equals(args[0]);
            // Valid forms are no arguments or "report" alone, both giving report mode, or "probe"
            // followed by exactly two more arguments.
            if (!probe && !(args.length == 0 || (args.length == 1 && "report".equals(args[0])))
                    || probe && args.length != 3) {
                throw new IllegalArgumentException("Usage: report | probe DNS_SERVER TIMEOUT_MS");
            }
            out.put("mode", probe ? "probe" : "report");
            out.put("uid", android.os.Process.myUid());
            out.put("reader", "android.net.SntpClient");
            out.put("clock_write_present", false);
            out.put("settings_write_present", false);
            out.put("context_or_provider_used", false);
            out.put("device_epoch_ms_before", System.currentTimeMillis());
            out.put("elapsed_ms_before", SystemClock.elapsedRealtime());

            Resources rs = Resources.getSystem();
            out.put("ntp_server_resource", rs.getString(17039417));
            out.put("ntp_timeout_resource_ms",
                    rs.getInteger(17694844));
            out.put("ntp_poll_interval_resource_ms",
                    rs.getInteger(17694840));
            out.put("ntp_threshold_resource_ms",
                    rs.getInteger(17694843));

            if (probe) {
                String server = validatedServer(args[1]);
                // Limiting the timeout to five digits means parseInt cannot overflow, and the
                // range check below then narrows it to 1..20000.
                if (!args[2].matches("[0-9]{1,5}")) {
                    throw new IllegalArgumentException("Invalid timeout syntax");
                }
                int timeoutMs = Integer.parseInt(args[2]);
                if (timeoutMs < 1 || timeoutMs > 20000) {
                    throw new IllegalArgumentException("Timeout outside 1..20000 ms");
                }
                out.put("server", server);
                out.put("timeout_ms", timeoutMs);
                Class<?> cls = Class.forName("android.net.SntpClient");
                Object client = cls.getConstructor().newInstance();
                boolean ok = (Boolean) cls.getMethod("requestTime", String.class, int.class)
                        .invoke(client, server, timeoutMs);
                out.put("request_time_success", ok);
                if (ok) {
                    long cached = value(client, "getNtpTime");
                    long reference = value(client, "getNtpTimeReference");
                    // The formula treats the client's reference value as being in the same
                    // elapsedRealtime base, so the elapsed time between reference and comparison
                    // is monotonic.
                    long elapsed = SystemClock.elapsedRealtime();
                    // Moves the NTP time forward to the comparison moment: cached 1000000,
                    // reference 500 and elapsed 800 give 1000300.
                    long epoch = cached + elapsed - reference;
                    long device = System.currentTimeMillis();
                    out.put("ntp_epoch_ms_at_reference", cached);
                    out.put("ntp_elapsed_reference_ms", reference);
                    out.put("comparison_elapsed_ms", elapsed);
                    out.put("ntp_epoch_ms", epoch);
                    out.put("device_epoch_ms_at_comparison", device);
                    // A positive value means the device clock is behind the NTP time.
                    out.put("ntp_minus_device_ms", epoch - device);
                    out.put("round_trip_ms", value(client, "getRoundTripTime"));
                }
            }

            out.put("device_epoch_ms_after", System.currentTimeMillis());
            out.put("elapsed_ms_after", SystemClock.elapsedRealtime());
            out.put("ok", true);
        } catch (Throwable error) {
            // The nested try means that a failure while recording the error still leaves the
            // partial JSON to be printed.
            try {
                out.put("ok", false);
                out.put("error", error.toString());
                if (error.getCause() != null) {
                    out.put("cause", error.getCause().toString());
                }
            } catch (Exception ignored) {
            }
        }
        System.out.println(out.toString());
        // The exit status is 0 even on failure, so callers must read "ok" from the printed JSON.
        System.exit(0);
    }
}
