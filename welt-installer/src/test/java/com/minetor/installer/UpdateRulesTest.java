/*
 * Tests the manifest parser and version comparison, the startup check's timeout and close
 * behaviour, and the one-shot offer gate. manifest() builds a valid manifest whose four download
 * file names embed the version, and invalid() expects any exception against a current version of
 * 0.6.0. FakeTransport blocks fetch on a latch that either cancel() or the test releases, so each
 * case controls when the body arrives relative to the deadline or close.
 */
package com.minetor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UpdateManifest's grammar and version rules, StartupUpdateCheck's deadline and close, UpdateOfferState's one shot. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Uppercase on purpose; the parsed offer is asserted to carry it lowercased.
     */
    private static final String HASH = "AB" + "0".repeat(62);

    /**
     * With schemaVersion 1 and platform keys android, windows-x86, macos-arm64 and macos-x64,
     * manifest("0.7.0") gives an android url ending WeltInstaller-android-0.7.0.apk, plus HASH and
     * bytes 10.
     */
    static String manifest(String version) {
        String[][] rules = {{"android", "WeltInstaller-android-", ".apk"}, {"windows-x86", "WeltInstaller-Windows-x86-", ".exe"},
                {"macos-arm64", "WeltInstaller-macOS-osx-arm64-", ".zip"}, {"macos-x64", "WeltInstaller-macOS-osx-x64-", ".zip"}};
        StringBuilder json = new StringBuilder("{\"schemaVersion\":1,\"version\":\"" + version + "\",\"downloads\":{");
        for (String[] rule : rules) {
            // A comma goes in only after a finished entry, which ends in '}'; the first entry
            // directly follows the opening '{'.
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append('"').append(rule[0]).append("\":{\"url\":\"https://vendor.example/downloads/").append(rule[1])
                    .append(version).append(rule[2]).append("\",\"sha256\":\"").append(HASH).append("\",\"bytes\":10}");
        }
        return json.append("}}").toString();
    }

    private static UpdateManifest.Offer parse(String json, String current) throws Exception {
        return UpdateManifest.parse(json.getBytes(StandardCharsets.UTF_8), current);
    }

    /**
     * Catches any Exception, so the exception type is not pinned; current 0.6.0 makes a 0.7.0
     * manifest a newer version.
     */
    private static void invalid(String json) {
        try {
            parse(json, "0.6.0");
            fail(json);
        } catch (Exception expected) {
        }
    }

    @Test public void manifestVersionsAndFields() throws Exception {
        UpdateManifest.Offer offer = parse(manifest("0.7.0"), "0.6.0");
        assertEquals("https://vendor.example/downloads/WeltInstaller-android-0.7.0.apk", offer.url);
        assertEquals(HASH.toLowerCase(), offer.sha256);
        assertEquals(10L, offer.bytes);
        // Equal or older versions yield null, while a 0.6.0-beta current treats 0.6.0 as newer.
        assertNull(parse(manifest("0.6.0"), "0.6.0"));
        assertNull(parse(manifest("0.5.9"), "0.6.0"));
        assertEquals("0.6.0", parse(manifest("0.6.0"), "0.6.0-beta").version);
        // Components are compared as numbers; a plain string comparison would rank 0.9.9 above
        // 0.10.0.
        assertTrue(UpdateManifest.compare("0.10.0", "0.9.9") > 0);
        // Refused: a prerelease version, a leading zero, a url version that differs from the
        // manifest version, an uppercase scheme, a 63-character hash, zero bytes, a fractional
        // byte count, schemaVersion 2 and an unknown platform key.
        invalid(manifest("0.7.0-beta"));
        invalid(manifest("0.07.0"));
        invalid(manifest("0.7.0").replace("android-0.7.0.apk", "android-0.7.1.apk"));
        invalid(manifest("0.7.0").replace("http", "HTTP"));
        invalid(manifest("0.7.0").replaceFirst(HASH, HASH.substring(1)));
        invalid(manifest("0.7.0").replaceFirst("\"bytes\":10", "\"bytes\":0"));
        invalid(manifest("0.7.0").replaceFirst("\"bytes\":10", "\"bytes\":10.0"));
        invalid(manifest("0.7.0").replace("\"schemaVersion\":1", "\"schemaVersion\":2"));
        invalid(manifest("0.7.0").replace(",\"macos-x64\"", ",\"macos-x65\""));
    }

    @Test public void manifestSizeAndGrammar() throws Exception {
        String good = manifest("0.7.0");
        invalid("");
        invalid(good + " ".repeat(UpdateManifest.MAX_BYTES));
        invalid(good + "x");
        invalid(good.replace("{\"schemaVersion\":1", "{\"schemaVersion\":1,\"schem\\u0061Version\":1"));
        invalid(good.replace("\"version\"", "\"ver\\qsion\""));
        invalid(good.replace("\"bytes\":10}}", "\"bytes\":010}}"));
        invalid(good.replace("\"schemaVersion\":1", "\"schemaVersion\":1,\"x\":" + "[".repeat(20) + "]".repeat(20)));
        try {
            UpdateManifest.parse(new byte[] {'{', (byte) 0xff, '}'}, "0.6.0");
            fail("bad UTF-8");
        } catch (Exception expected) {
        }
    }

    /**
     * fetch waits up to 5 seconds for the latch and then returns the body even if cancelled;
     * cancel sets the flag and releases the wait.
     */
    static final class FakeTransport implements StartupUpdateCheck.Transport {
        final CountDownLatch release = new CountDownLatch(1);
        volatile boolean cancelled;
        final byte[] body;
        FakeTransport(byte[] body) { this.body = body; }
        @Override public byte[] fetch(long deadlineNanos) throws Exception {
            release.await(5, TimeUnit.SECONDS);
            return body;
        }
        @Override public void cancel() { cancelled = true; release.countDown(); }
    }

    @Test public void checkDeadlineAndClose() throws Exception {
        ArrayBlockingQueue<String> statuses = new ArrayBlockingQueue<>(4);
        FakeTransport slow = new FakeTransport(manifest("0.7.0").getBytes(StandardCharsets.UTF_8));
        // With a deadline of 200, the timeout message is the only status; the manifest that fetch
        // returns after cancel produces nothing more, and the transport was cancelled.
        StartupUpdateCheck check = new StartupUpdateCheck("0.6.0", (offer, status) -> statuses.add(status), slow, 200);
        check.start();
        assertEquals("Проверка обновления: время ожидания истекло", statuses.poll(5, TimeUnit.SECONDS));
        assertNull(statuses.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(slow.cancelled);

        FakeTransport closing = new FakeTransport(manifest("0.7.0").getBytes(StandardCharsets.UTF_8));
        // Closing right after start must cancel the transport and suppress every callback.
        StartupUpdateCheck closed = new StartupUpdateCheck("0.6.0", (offer, status) -> statuses.add(status), closing, 8000);
        closed.start();
        closed.close();
        assertTrue(closing.cancelled);
        assertNull(statuses.poll(500, TimeUnit.MILLISECONDS));

        FakeTransport quick = new FakeTransport(manifest("0.7.0").getBytes(StandardCharsets.UTF_8));
        quick.release.countDown();
        // The latch is released before start, so fetch returns at once; the expected text is the
        // status message followed by the offer version that the listener appends.
        new StartupUpdateCheck("0.6.0", (offer, status) -> statuses.add(status + " " + offer.version), quick, 8000).start();
        assertEquals("Доступно обновление приложения 0.7.0 0.7.0", statuses.poll(5, TimeUnit.SECONDS));
    }

    /**
     * start succeeds once, and take yields the offer only after completed and only for the flag
     * combination (false, true, false), exactly once. A second completed does not re-arm it, and a
     * closed state refuses start and ignores completed.
     */
    @Test public void offerIsAdmittedAndShownOnce() throws Exception {
        UpdateManifest.Offer offer = parse(manifest("0.7.0"), "0.6.0");
        UpdateOfferState state = new UpdateOfferState();
        assertTrue(state.start());
        assertFalse(state.start());
        assertNull(state.take(false, true, false));
        state.completed(offer);
        assertNull(state.take(true, true, false));
        assertNull(state.take(false, false, false));
        assertNull(state.take(false, true, true));
        assertSame(offer, state.take(false, true, false));
        assertNull(state.take(false, true, false));
        state.completed(offer);
        assertNull(state.take(false, true, false));
        UpdateOfferState closed = new UpdateOfferState();
        closed.close();
        assertFalse(closed.start());
        closed.completed(offer);
        assertNull(closed.take(false, true, false));
    }
}
