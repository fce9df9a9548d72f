/*
 * Rules of the installer's pure helpers: option plans, backup stages, recovery and reboot checks,
 * process failures, post-boot identity and polling loops, early cleanup and space messages.
 */
package com.minetor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Exercises the installer's pure helpers with no device; the scripted Boot, Wait and Probe classes
 * answer from queues and keep a clock that only their pause calls move.
 */
public class InstallRulesTest {
    /**
     * One mount, ext4, mounted read-only with a read-only superblock; every system and rootfs line
     * here ends with this text.
     */
    static final String RO = " count=1 fs=ext4 mount=ro super=ro";
    /**
     * requireSafe needs one line for each of these three namespaces.
     */
    static final String[] NS = {"current", "init", "system_server"};

    /** The three system lines, any extra lines, then one SAFE line. */
    static String transcript(String... extra) {
        StringBuilder out = new StringBuilder();
        for (String ns : NS) out.append("WELT_SYSTEM_RO ").append(ns).append(RO).append('\n');
        for (String line : extra) out.append(line).append('\n');
        // The SAFE line always comes last, after any extra lines.
        return out.append("WELT_REBOOT_SAFE\n").toString();
    }

    /**
     * Appends the block device, so tests can give the three namespaces the same or different
     * rootfs partitions.
     */
    static String rootfs(String ns, String part) { return "WELT_ROOTFS_RO " + ns + RO + " device=/dev/block/mmcblk0p" + part; }
    static void unsafe(String... extra) { unsafeText(transcript(extra)); }
    /**
     * Unsafe means requireSafe throws an IOException that isBlocked recognizes, not just any
     * failure.
     */
    static void unsafeText(String transcript) {
        assertTrue(RebootPolicy.isBlocked(assertThrows(IOException.class, () -> RebootPolicy.requireSafe(transcript))));
    }

    static void ise(ThrowingRunnable call) { assertThrows(IllegalStateException.class, call); }
    /**
     * Insertion order is kept, so InstallOptions sees the options in the order written.
     */
    static Set<String> set(String... items) { return new LinkedHashSet<>(Arrays.asList(items)); }

    /** Next scripted reply: an Exception is thrown, anything else returned; empty gives fallback. */
    static Object next(Deque<Object> script, Object fallback) throws Exception {
        // Once the script runs out, the same fallback is returned on every later call.
        Object reply = script.isEmpty() ? fallback : script.poll();
        if (reply instanceof Exception) throw (Exception) reply;
        return reply;
    }

    @Test public void installOptions() throws Exception {
        InstallOptions mixed = new InstallOptions(set("launcher", "clean-tmp", "skip-backup", "whitelist"));
        // Actions keep their given order and drop skip-backup, which is a flag rather than an
        // action.
        assertEquals(Arrays.asList("launcher", "clean-tmp", "whitelist"), new ArrayList<>(mixed.actions));
        // clean-tmp is an action but not a component, so only launcher and whitelist remain.
        assertEquals(Arrays.asList("launcher", "whitelist"), new ArrayList<>(mixed.components));
        // Not clean-only, because components were chosen alongside clean-tmp.
        assertTrue(mixed.cleanDataLocalTmp && mixed.skipBackup && !mixed.cleanOnly());
        InstallOptions clean = new InstallOptions(set("clean-tmp", "skip-backup"));
        assertEquals(Arrays.asList("clean-tmp"), new ArrayList<>(clean.actions));
        assertTrue(clean.components.isEmpty() && clean.cleanOnly());
        // adb-autostart alone is accepted and is not clean-only.
        assertFalse(new InstallOptions(set("adb-autostart")).cleanOnly());
        // Refused: no option, skip-backup with nothing to do, and clean-tmp with adb-autostart and
        // skip-backup.
        for (Set<String> refused : Arrays.asList(set(), set("skip-backup"), set("clean-tmp", "adb-autostart", "skip-backup"))) {
            assertThrows(refused.toString(), IOException.class, () -> new InstallOptions(refused));
        }
        assertFalse(InstallOptions.cleanWarning().isEmpty() || InstallOptions.noBackupWarning().isEmpty());
    }

    /**
     * The stages run only in the order beginRemote, confirmRemote, beginLocal, confirmLocal; a
     * repeat or a skipped step throws IllegalStateException.
     */
    @Test public void backupStagesOnlyMoveForward() {
        BackupStatus status = new BackupStatus("на телефоне");
        assertTrue(status.describe().contains("ещё не создавалась"));
        ise(status::confirmRemote);
        // A blank path is refused like a step out of order.
        ise(() -> status.beginRemote("  "));
        status.beginRemote("/r");
        assertTrue(status.describe().contains("не подтверждено") && status.describe().contains("/r"));
        ise(() -> status.beginRemote("/r2"));
        // Disabling is refused once a remote backup has begun.
        ise(() -> status.disabled("late"));
        // The local copy cannot begin until the remote backup is confirmed.
        ise(() -> status.beginLocal("/l"));
        ise(status::confirmLocal);
        status.confirmRemote();
        assertTrue(status.describe().startsWith("Резервная копия создана на ГУ: /r."));
        // Confirming the local copy needs a beginLocal first.
        ise(status::confirmLocal);
        status.beginLocal("/l");
        assertTrue(status.describe().contains("не прошёл") && status.describe().contains("/l"));
        ise(() -> status.beginLocal("/l2"));
        status.confirmLocal();
        assertTrue(status.describe().contains("сохранена и проверена: /l."));
        // A disabled status reports exactly the given text and refuses every later stage.
        BackupStatus off = new BackupStatus("x");
        off.disabled("отключено");
        assertEquals("отключено", off.describe());
        ise(() -> off.beginRemote("/r"));
    }

    @Test public void recoveryPolicy() throws Exception {
        long mib = 1024L * 1024L, reserve = 16 * mib;
        // The three cases agree with twice the first size plus the larger of the two, plus 16 MiB:
        // 100 and 150 MiB give 200 + 150 + 16 = 366 MiB, while 1000 and 10 bytes give 3000 bytes +
        // 16 MiB.
        assertEquals(366 * mib, RecoveryPolicy.requiredData(100 * mib, 150 * mib));
        assertEquals(3 * 1000L + reserve, RecoveryPolicy.requiredData(1000, 10));
        assertEquals(3 * 512L + reserve, RecoveryPolicy.requiredData(512, 0));
        // The largest first size whose triple plus the reserve still fits in a long; one more must
        // throw rather than overflow.
        long largest = (Long.MAX_VALUE - reserve) / 3;
        assertEquals(3 * largest + reserve, RecoveryPolicy.requiredData(largest, 0));
        // Refused: a first size under 512, a negative second size, an overflowing first size, and
        // a sum that overflows through the second size.
        for (long[] bad : new long[][] {{511, 0}, {512, -1}, {largest + 1, 0}, {512, Long.MAX_VALUE}}) {
            assertThrows(Arrays.toString(bad), IOException.class, () -> RecoveryPolicy.requiredData(bad[0], bad[1]));
        }
        RecoveryPolicy.identity("gu", "fp", "gu", "fp");
        // Empty or null values and any change of unit or fingerprint between the two pairs throw.
        for (String[] bad : new String[][] {{"", "fp", "", "fp"}, {"gu", null, "gu", null}, {"gu", "fp", "gu2", "fp"}, {"gu", "fp", "gu", "fp2"}}) {
            assertThrows(Arrays.toString(bad), IOException.class, () -> RecoveryPolicy.identity(bad[0], bad[1], bad[2], bad[3]));
        }
        assertTrue(RecoveryPolicy.missingStage("MISSING") && !RecoveryPolicy.missingStage("EXISTS"));
        // Only the exact upper-case words are answers; other text and null throw instead of
        // returning false.
        assertThrows(IOException.class, () -> RecoveryPolicy.missingStage("missing"));
        assertThrows(IOException.class, () -> RecoveryPolicy.missingStage(null));
        String hash = "aB".repeat(32);
        // Hashes compare regardless of case; both must be 64 hex digits.
        assertTrue(RecoveryPolicy.readyMetadata(true, hash, hash.toLowerCase()));
        // False when the flag is off, when one hash has 63 digits, holds a non-hex letter, or is
        // null.
        assertFalse(RecoveryPolicy.readyMetadata(false, hash, hash) || RecoveryPolicy.readyMetadata(true, hash.substring(1), hash)
                || RecoveryPolicy.readyMetadata(true, hash, "g" + hash.substring(1)) || RecoveryPolicy.readyMetadata(true, hash, null));
    }

    @Test public void legacyRestoreCompatibility() throws Exception {
        File script = File.createTempFile("restore", ".sh");
        Files.write(script.toPath(), new byte[4899]);
        String sha = LegacyRestoreCompatibility.sha256(new byte[4899]);
        // 0.6.0 with the file's own hash needs no compatibility step.
        assertNull(LegacyRestoreCompatibility.derive(script, "0.6.0", sha));
        // For 0.3.2, a hash that differs from the file's throws.
        assertThrows(IOException.class, () -> LegacyRestoreCompatibility.derive(script, "0.3.2", "0".repeat(64)));
        Files.write(script.toPath(), new byte[4898]);
        // A 4898-byte file under 0.3.2 with the 4899-byte hash returns null instead of throwing.
        assertNull(LegacyRestoreCompatibility.derive(script, "0.3.2", sha));
    }

    /** A 14-file bootmonitor copy in session with kind.txt holding kind; returns what the prepare step prints for it. */
    private static String experimentalCopy(File session, String kind) throws Exception {
        StringBuilder index = new StringBuilder(), output = new StringBuilder();
        // backup-index.txt is last, so by the time it is written the index holds every earlier
        // file.
        for (String path : new String[] {"kind.txt", "identity.txt", "backup/identity.txt", "backup/hashes.txt", "backup/rootfs.before.img",
                "backup/rootfsb.before.img", "backup/reserved.before.img", "rootfs.patch.bin", "rootfs.original.bin", "rootfsb.patch.bin",
                "rootfsb.original.bin", "reserved.patch.bin", "plan.txt", "backup-index.txt"}) {
            File file = new File(session, "experimental/" + path);
            file.getParentFile().mkdirs();
            if (path.endsWith(".img")) {
                // Sparse images: 14 MiB for reserved and 64 MiB (67,108,864 bytes) for the others,
                // the size the bad case below changes by one.
                try (RandomAccessFile image = new RandomAccessFile(file, "rw")) { image.setLength((path.contains("reserved") ? 14 : 64) << 20); }
            } else {
                // Content is the given kind, the index built so far, "r" for reserved files, or
                // otherwise the file's own path.
                Files.write(file.toPath(), (path.equals("kind.txt") ? kind : path.equals("backup-index.txt") ? index.toString() : path.startsWith("reserved") ? "r" : path).getBytes(StandardCharsets.UTF_8));
            }
            String sha = Installer.hash(file);
            // The index lists every file but itself, as hash|length|path.
            if (!path.equals("backup-index.txt")) index.append(sha + "|" + file.length() + "|experimental/" + path + "\n");
            // The printed FILE lines include the index too, so there are 14 of them.
            output.append("WELT_EXPERIMENTAL_FILE experimental/" + path + " " + file.length() + " " + sha + "\n");
        }
        // READY carries the index's hash and no trailing newline.
        return output.append("WELT_EXPERIMENTAL_READY ").append(Installer.hash(new File(session, "experimental/backup-index.txt"))).toString();
    }

    @Test public void experimentalBackup() throws Exception {
        File session = Files.createTempDirectory("session").toFile();
        String output = experimentalCopy(session, "bootmonitor\n");
        ExperimentalBackup.parse(output, "bootmonitor").verify(session, "bootmonitor");
        // Taken from the last newline, so it is "\n" plus the READY line, ready to append as a
        // second READY.
        String ready = output.substring(output.lastIndexOf('\n'));
        // Refused: a repeated READY line, the first hash replaced by "0", the kind.txt line
        // removed, and an image size off by one byte.
        for (String bad : new String[] {output + ready, output.replaceFirst(" [0-9a-f]{64}\n", " 0\n"),
                output.replaceFirst("WELT_EXPERIMENTAL_FILE experimental/kind.txt .*\n", ""), output.replace(" 67108864 ", " 67108863 ")}) {
            assertThrows(bad, IOException.class, () -> ExperimentalBackup.parse(bad, "bootmonitor"));
        }
        // Same eight-byte length as "plan.txt", so only the hash differs and only verify can catch
        // it.
        Files.write(new File(session, "experimental/plan.txt").toPath(), "plan.tx_".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> ExperimentalBackup.parse(output, "bootmonitor").verify(session, "bootmonitor"));
        File crlf = Files.createTempDirectory("session").toFile();
        String windows = experimentalCopy(crlf, "bootmonitor\r\n");
        // A kind ending in CRLF does not pass verify for "bootmonitor".
        assertThrows(IOException.class, () -> ExperimentalBackup.parse(windows, "bootmonitor").verify(crlf, "bootmonitor"));
        File outside = Files.createTempDirectory("session").toFile();
        // This session's experimental directory is a symbolic link into the first session, and
        // localFile refuses a path through it.
        Files.createSymbolicLink(new File(outside, "experimental").toPath(), new File(session, "experimental").toPath());
        assertThrows(IOException.class, () -> ExperimentalBackup.localFile(outside, "experimental/kind.txt", "bootmonitor"));
        String ok = "WELT_EXPERIMENTAL_OK action=apply patch=recovery\n";
        // Noise around the marker is allowed, but exactly one success line must name this action
        // and patch.
        ExperimentalBackup.requireSuccess("noise\n" + ok, "apply", "recovery");
        // Refused: no marker, the marker twice, and a marker for another action.
        for (String bad : new String[] {"noise\n", ok + ok, ok.replace("apply", "verify")}) {
            assertThrows(bad, IOException.class, () -> ExperimentalBackup.requireSuccess(bad, "apply", "recovery"));
        }
    }

    @Test public void rebootPolicyRequireSafe() throws Exception {
        RebootPolicy.requireSafe(transcript());
        // Leading noise and indentation, CRLF endings and trailing spaces after SAFE are all
        // accepted.
        RebootPolicy.requireSafe("noise\r\n  " + transcript().replace("\n", "\r\n").replace("WELT_REBOOT_SAFE", "WELT_REBOOT_SAFE  "));
        // After the check-required marker, each of the three namespaces needs one rootfs line, all
        // on the same device.
        String req = "WELT_ROOTFS_CHECK_REQUIRED", c10 = rootfs("current", "10"), i10 = rootfs("init", "10"), s10 = rootfs("system_server", "10");
        RebootPolicy.requireSafe(transcript(req, c10, i10, s10));
        // Another partition is equally fine as long as all three agree.
        RebootPolicy.requireSafe(transcript(req, rootfs("current", "11"), rootfs("init", "11"), rootfs("system_server", "11")));
        unsafeText(null);
        // Missing, writable or unterminated transcripts are unsafe, as is a null one.
        unsafeText(transcript().replace("WELT_SYSTEM_RO init" + RO + "\n", ""));
        unsafeText(transcript().replace("init count=1 fs=ext4 mount=ro", "init count=1 fs=ext4 mount=rw"));
        unsafeText(transcript().replace("WELT_REBOOT_SAFE", "done"));
        // A second line for a namespace already listed is unsafe.
        unsafe("WELT_SYSTEM_RO current" + RO);
        // A SAFE line before the extra lines, besides the final one, is unsafe.
        unsafe("WELT_REBOOT_SAFE");
        unsafe("WELT_ERROR: ps failed");
        unsafe("WELT_REBOOT_BLOCKED: persistent marker");
        // Rootfs lines that name different partitions are unsafe.
        unsafe(req, c10, rootfs("init", "11"), s10);
        // A missing, repeated or doubled set of rootfs lines is unsafe.
        unsafe(req, c10, i10);
        unsafe(req, c10, c10, i10, s10);
        unsafe(req, req, c10, c10, i10, i10, s10, s10);
        // Rootfs lines without the marker, or the marker without them, are both unsafe.
        unsafe(c10, i10, s10);
        unsafe(req);
    }

    @Test public void rebootPolicyMarkersAndProbe() throws Exception {
        IOException blocked = new IOException("WELT_REBOOT_BLOCKED: unsafe /system: init");
        // The marker is found anywhere in the cause chain.
        assertTrue(RebootPolicy.isBlocked(new RuntimeException("outer", new IOException("middle", blocked))));
        // The marker counts only at the start of a message line; null is not blocked.
        assertFalse(RebootPolicy.isBlocked(new IOException("note WELT_REBOOT_BLOCKED inside a line")) || RebootPolicy.isBlocked(null));
        String abort = "WELT_ROOTFS_ABORTED_BEFORE_WRITE ro=verified originals=verified";
        // The abort line may follow other lines and may end in CR.
        assertTrue(RebootPolicy.rootfsAbortedBeforeWrite(new IOException("step failed\n" + abort + "\r\n")));
        // Refused: the line twice, a blocked cause, extra text after the line, and a null message.
        for (IOException no : new IOException[] {new IOException(abort + "\n" + abort), new IOException(abort, blocked),
                new IOException(abort + " extra"), new IOException((String) null)}) {
            assertFalse(no.getMessage(), RebootPolicy.rootfsAbortedBeforeWrite(no));
        }
        String stage = "/data/local/tmp/welt-installer-abc123", sha = "0f".repeat(32);
        // The hash appears single-quoted in the command.
        assertTrue(RebootPolicy.probeCommand(stage, sha).contains("'" + sha + "'"));
        // Refused: a path below the stage, an upper-case hash, and a 62-digit hash.
        for (String[] bad : new String[][] {{stage + "/x", sha}, {stage, sha.toUpperCase()}, {stage, sha.substring(2)}}) {
            assertThrows(Arrays.toString(bad), IOException.class, () -> RebootPolicy.probeCommand(bad[0], bad[1]));
        }
        assertThrows(IOException.class, () -> RebootPolicy.probeCommand(stage, "/tmp/x", sha));
    }

    @Test public void processFailure() {
        String killed = "x\nWELT_PROCESS_INTERRUPTED step=reboot-check status=143\n";
        // The status on the interruption marker line replaces the given exit 1, giving 143.
        ProcessFailure signalled = new ProcessFailure("op", 1, killed, false, null);
        assertEquals(143, signalled.exit);
        assertTrue(signalled.getMessage().startsWith(ProcessFailure.MARKER) && signalled.getMessage().contains("код 143"));
        // A status of 200, or the marker in the middle of a line, leaves the given exit in place.
        assertEquals(1, new ProcessFailure("op", 1, "WELT_PROCESS_INTERRUPTED status=200", false, null).exit);
        assertEquals(1, new ProcessFailure("op", 1, "note WELT_PROCESS_INTERRUPTED status=143", false, null).exit);
        // Exit codes 129 to 192 count as interrupted, and so does any code when the output holds
        // the marker.
        assertTrue(ProcessFailure.interrupted(137, null) && ProcessFailure.interrupted(129, null) && ProcessFailure.interrupted(192, null));
        assertFalse(ProcessFailure.interrupted(128, null) || ProcessFailure.interrupted(193, "done"));
        assertTrue(ProcessFailure.interrupted(0, "WELT_PROCESS_INTERRUPTED"));
        ProcessFailure kill = new ProcessFailure("op", 137, "", false, null);
        // A kill exit is retried for reboot-check on attempt 2 and for plan-space on attempt 0.
        assertTrue(ProcessFailure.retry(kill, "reboot-check", 2)
                && ProcessFailure.retry(new ProcessFailure("op", 143, null, false, null), "plan-space", 0));
        // Not retried: attempt 3, the launcher step, exit 139, exit 1, or the marker-parsed
        // failure even with its exit of 143.
        assertFalse(ProcessFailure.retry(kill, "reboot-check", 3) || ProcessFailure.retry(kill, "launcher", 0)
                || ProcessFailure.retry(new ProcessFailure("op", 139, "", false, null), "reboot-check", 0)
                || ProcessFailure.retry(new ProcessFailure("op", 1, "", false, null), "reboot-check", 0)
                || ProcessFailure.retry(signalled, "reboot-check", 0));
        // The flag passed as the fourth argument is found through wrapped causes.
        assertTrue(ProcessFailure.mustPreserve(new RuntimeException(new IOException("w", new ProcessFailure("op", 1, "", true, null)))));
        // The post-boot marker counts at the start of a line in any cause's message.
        assertTrue(ProcessFailure.mustPreserve(new IOException("w", new IOException("a\n" + ProcessFailure.POST_BOOT_MARKER + ": b"))));
        assertTrue(ProcessFailure.mustPreserve(new IOException(ProcessFailure.HOME_UNCONFIRMED_MARKER)));
        assertTrue(ProcessFailure.mustPreserve(new PostBootVerification.Uncertain("x")));
        // A plain chain with a null message, and null itself, need no preservation.
        assertFalse(ProcessFailure.mustPreserve(new IOException("plain", new IOException((String) null))) || ProcessFailure.mustPreserve(null));
    }

    static final String BOOT = "0123abcd-4567-89ab-cdef-0123456789ab";

    /** The six lines COMMAND prints, with one field (unit, fingerprint, model, boot, ready, uid) changed. */
    static String guardOutput(int field, String value) {
        Object[] values = {"SER1", "Head/j6:6.0.1/a=b", "CQ1301", BOOT, "1", "0"};
        // -1 leaves every field at its default.
        if (field >= 0) values[field] = value;
        // CRLF endings, which capture and require must accept.
        return String.format("WELT_POSTBOOT_UNIT=%s\r\nWELT_POSTBOOT_FINGERPRINT=%s\r\nWELT_POSTBOOT_MODEL=%s\r\n"
                + "WELT_POSTBOOT_BOOT=%s\r\nWELT_POSTBOOT_READY=%s\r\nWELT_POSTBOOT_UID=%s\r\n", values);
    }

    @Test public void postBootGuard() throws Exception {
        // Noise before the six lines is ignored.
        String good = "noise\n" + guardOutput(-1, null);
        PostBootGuard.Identity identity = PostBootGuard.capture(good);
        identity.require(good);
        assertEquals(BOOT, identity.boot);
        // Refused by require: each field changed in turn, ready 0, uid "00", a repeated READY line
        // and a stray marker-prefixed line.
        for (String bad : new String[] {guardOutput(0, "SER2"), guardOutput(1, "Head/j6:6.0.2/a=b"), guardOutput(2, "CQ1302"),
                guardOutput(3, BOOT.replace('0', '1')), guardOutput(4, "0"), guardOutput(5, "00"),
                good + "WELT_POSTBOOT_READY=1\n", good + "WELT_POSTBOOT_STRAY\n"}) {
            assertThrows(bad, PostBootVerification.Uncertain.class, () -> identity.require(bad));
        }
        // capture itself refuses a non-root uid and a malformed boot id.
        assertThrows(PostBootVerification.Uncertain.class, () -> PostBootGuard.capture(guardOutput(5, "2000")));
        assertThrows(PostBootVerification.Uncertain.class, () -> PostBootGuard.capture(guardOutput(3, "short")));
    }

    /** Scripted post-boot operations; the clock moves only on pause. */
    static final class Boot implements PostBootVerification.Operations {
        final Deque<Object> replies = new ArrayDeque<>();
        final List<String> actions = new ArrayList<>();
        final List<Boolean> guards = new ArrayList<>();
        long clock; int verified, losses;
        Boot(Object... script) { replies.addAll(Arrays.asList(script)); }
        @Override public String job(String action, int timeoutMs) throws Exception {
            // Every call must pass a timeout from 1 to 10000 ms; once the script runs out the job
            // reports RUNNING.
            assertTrue(timeoutMs > 0 && timeoutMs <= 10000); actions.add(action); return (String) next(replies, "WELT_POSTBOOT_JOB RUNNING"); }
        @Override public void verify(int timeoutMs) { verified++; }
        /**
         * Records whether each guard call came while recovering from a lost connection.
         */
        @Override public void guard(boolean recovering, long deadline) { guards.add(recovering); }
        /**
         * Classification is left to the real PostBootVerification.transportFailure.
         */
        @Override public boolean transportFailure(Exception e) { return PostBootVerification.transportFailure(e, false); }
        @Override public void waiting(Exception e, int lossNumber) { losses = lossNumber; }
        /**
         * Only pause moves time, so a test can check exactly how long the loop waited.
         */
        @Override public void pause(long ms) { clock += ms; }
        @Override public long now() { return clock; }
        @Override public String toString() { return actions + " guards=" + guards + " losses=" + losses + " verified=" + verified; }
    }

    /**
     * A result that passes: DONE 0, then the cleanup marker and its step exit line, all in CRLF.
     */
    static final String DONE = "WELT_POSTBOOT_JOB DONE 0\r\nWELT_OK postboot-cleanup\r\nWELT_STEP_EXIT step=postboot-cleanup status=0\r\n";

    static String job(String state) { return "WELT_POSTBOOT_JOB " + state + "\n"; }

    @Test public void postBootVerificationRun() throws Exception {
        // ABSENT after the first start leads to a second start; then two status polls, the result,
        // and one verify call.
        Boot ok = new Boot(job("ABSENT"), job("STARTING"), job("RUNNING"), job("DONE 0"), DONE);
        PostBootVerification.run(ok, 60000, 1000);
        assertEquals("[start, start, status, status, result] guards=[false, false, false, false] losses=0 verified=1", ok.toString());
        // LOST, a vanished job, an unconfirmed result and a plain failure are Uncertain (no later success is read).
        for (Boot bad : new Boot[] {new Boot(job("STARTING"), job("LOST"), job("DONE 0"), DONE),
                new Boot(job("RUNNING"), job("ABSENT"), job("DONE 0"), DONE),
                new Boot(job("DONE 0"), "WELT_POSTBOOT_JOB DONE 0\nWELT_OK postboot-cleanup\n"), new Boot(job("FAILED 1"), job("FAILED 1"))}) {
            assertThrows(PostBootVerification.Uncertain.class, () -> PostBootVerification.run(bad, 60000, 1000));
            assertEquals(0, bad.verified);
        }
        // FAILED 137 becomes a ProcessFailure carrying the exit and the result output, marked as
        // possibly having changed the unit.
        Boot killed = new Boot(job("FAILED 137"), job("FAILED 137") + "killed\n");
        ProcessFailure failure = assertThrows(ProcessFailure.class, () -> PostBootVerification.run(killed, 60000, 1000));
        assertEquals(137, failure.exit);
        assertTrue(failure.output.contains("killed") && failure.mayHaveChanged && killed.verified == 0);
        // The reset on start counts as loss 1; the next call is status rather than start, with a
        // guard marked recovering.
        Boot flaky = new Boot(new SocketException("reset"), job("RUNNING"), job("DONE 0"), DONE);
        PostBootVerification.run(flaky, 60000, 1000);
        assertEquals("[start, status, status, result] guards=[false, true, false] losses=1 verified=1", flaky.toString());
        Boot slow = new Boot();
        // The job stays RUNNING forever; the clock ends at exactly 1000, so waiting stops at the
        // deadline instead of overshooting it.
        PostBootVerification.Uncertain late = assertThrows(PostBootVerification.Uncertain.class, () -> PostBootVerification.run(slow, 1000, 300));
        assertTrue(late.getMessage().contains("За отведённое время") && slow.clock == 1000 && slow.verified == 0);
    }

    /** Scripted reboot wait; ready() replies come from the queue, false once empty. */
    static final class Wait implements RebootWait.Operations {
        final Deque<Object> ready = new ArrayDeque<>();
        final List<Exception> waits = new ArrayList<>();
        Exception requestFailure; long clock; int requests, after;
        Wait(Object... script) { ready.addAll(Arrays.asList(script)); }
        @Override public long now() { return clock; }
        /**
         * Counts every reboot request and throws requestFailure when one is set.
         */
        @Override public void request() throws Exception { requests++; if (requestFailure != null) throw requestFailure; }
        @Override public void waiting(Exception cause) { waits.add(cause); }
        /**
         * Exceptions in the queue are thrown from ready; once it is empty, ready answers false.
         */
        @Override public boolean ready() throws Exception { return (Boolean) next(ready, false); }
        @Override public void pause(long ms) { clock += ms; }
        @Override public void afterReady() { after++; }
        @Override public String toString() { return "requests=" + requests + " after=" + after + " waits=" + waits.size() + " clock=" + clock; }
    }

    @Test public void rebootWaitRun() throws Exception {
        // A false, an adb error and a failure with exit -1 wrapping a reset all come before the
        // true.
        Wait ok = new Wait(false, new IOException("adb offline"),
                new ProcessFailure("ready", -1, "", false, new SocketException("reset")), true);
        // The reboot request itself fails as the connection drops.
        ok.requestFailure = new SocketException("closed by reboot");
        RebootWait.run(ok, 300000, 2000);
        // One request, one afterReady; 6000 ms is three 2000 ms pauses before the true.
        assertEquals("requests=1 after=1 waits=3 clock=6000", ok.toString());
        ProcessFailure answered = new ProcessFailure("ready", 1, "", false, new SocketException("x"));
        Wait refused = new Wait(false, answered);
        // A failure with an exit of 1 is rethrown as the same object after one pause, and
        // afterReady never runs.
        assertSame(answered, assertThrows(ProcessFailure.class, () -> RebootWait.run(refused, 300000, 2000)));
        assertEquals("requests=1 after=0 waits=0 clock=2000", refused.toString());
        Wait never = new Wait();
        // Never ready: the clock stops at the 5000 ms deadline, and the timeout is a plain
        // IOException.
        IOException timeout = assertThrows(IOException.class, () -> RebootWait.run(never, 5000, 2000));
        assertFalse(timeout instanceof ProcessFailure);
        assertEquals("requests=1 after=0 waits=0 clock=5000", never.toString());
    }

    static Exception startupEof() throws Exception {
        // The constructor is private to AdbClient; reflection stands in for a real startup EOF.
        Constructor<AdbClient.ShellStartupEofException> c = AdbClient.ShellStartupEofException.class.getDeclaredConstructor(String.class);
        // The startup EOF cases below need instances of this exception type.
        c.setAccessible(true);
        return c.newInstance("body not sent");
    }

    /** Scripted probe; counts retries and reconnects. */
    static final class Probe implements ReadOnlyRebootProbe.Operations {
        final Deque<Object> replies = new ArrayDeque<>();
        int retries, reconnects;
        Probe(Object... script) { replies.addAll(Arrays.asList(script)); }
        /**
         * null once the script runs out.
         */
        @Override public String probe() throws Exception { return (String) next(replies, null); }
        @Override public void retrying(Exception cause) { retries++; }
        @Override public void reconnectAndVerifyIdentityAndRoot() { reconnects++; }
    }

    @Test public void readOnlyRebootProbe() throws Exception {
        // One startup EOF leads to one retry and one reconnect; the next transcript is returned
        // unchanged.
        Probe once = new Probe(startupEof(), transcript());
        String state = ReadOnlyRebootProbe.check(once);
        RebootPolicy.requireSafe(state);
        assertEquals(transcript(), state);
        assertTrue(once.retries == 1 && once.reconnects == 1);
        Exception second = startupEof();
        Probe twice = new Probe(startupEof(), second, transcript());
        // A second startup EOF is rethrown as the same object after a single reconnect.
        assertSame(second, assertThrows(Exception.class, () -> ReadOnlyRebootProbe.check(twice)));
        assertEquals(1, twice.reconnects);
        IOException other = new IOException("connection reset");
        // Other exceptions are rethrown without retrying or reconnecting.
        Probe plain = new Probe(other, transcript());
        assertSame(other, assertThrows(Exception.class, () -> ReadOnlyRebootProbe.check(plain)));
        Probe blocked = new Probe("WELT_REBOOT_BLOCKED: marker\n", transcript());
        // A blocked reply is turned into a blocked IOException, not returned.
        assertTrue(RebootPolicy.isBlocked(assertThrows(IOException.class, () -> ReadOnlyRebootProbe.check(blocked))));
        assertEquals(0, plain.reconnects + blocked.reconnects);
    }

    @Test public void earlyStageCleanup() throws Exception {
        // The owner is the 32 hex digits the stage name ends with.
        String owner = "0123456789abcdef0123456789abcdef", stage = "/data/local/tmp/welt-installer-" + owner;
        String jar = "a".repeat(64), run = "b".repeat(64), extra = "c".repeat(64);
        Map<String, String> expected = new TreeMap<>(Map.of("WeltInstallerHelper.jar", jar, "scripts/run-step.sh", run));
        Map<String, String> required = new TreeMap<>(Map.of("extra.apk", extra, "WeltInstallerHelper.jar", "d".repeat(64)));
        // The fingerprint holds a single quote, to check shell quoting.
        String script = EarlyStageCleanup.command(stage, owner, "fp/it's", "CQ1301A", expected, required);
        assertTrue(script.contains("\nstage='" + stage + "'\nowner='" + owner + "'\n"));
        // The quote is closed, emitted inside double quotes, and reopened, so the shell reads it
        // back as one word.
        assertTrue(script.contains("expected_fingerprint='fp/it'\"'\"'s'\n"));
        // Each file gets exactly one case arm checking its hash and one rm -f line.
        for (String[] file : new String[][] {{"WeltInstallerHelper.jar", jar}, {"scripts/run-step.sh", run}, {"extra.apk", extra}}) {
            String arm = "    \"$stage/" + file[0] + "\") verified \"$1\" '" + file[1] + "';;\n";
            assertEquals(1, script.split(Pattern.quote(arm), -1).length - 1);
            assertTrue(script.contains("\nrm -f \"$stage/" + file[0] + "\"\n"));
        }
        // Three arms in all: the jar named in both maps gets one arm, with the hash from the
        // expected map.
        assertEquals(3, script.split("\\) verified \"\\$1\" ", -1).length - 1);
        assertFalse(script.contains("d".repeat(64)));
        // run-step.sh is also verified on its own line outside the case; extra.apk is not.
        assertTrue(script.contains("  verified \"$stage/scripts/run-step.sh\" '" + run + "'\n"));
        assertFalse(script.contains("  verified \"$stage/extra.apk\""));
        Map<String, String> noJar = Map.of("scripts/run-step.sh", run), noRun = Map.of("WeltInstallerHelper.jar", jar), none = Map.of();
        // Refused: a stage or owner mismatch, an upper-case owner, model CQ1302, an empty
        // fingerprint, a missing jar or run-step.sh in the expected map, a nested path, a hidden
        // name, and an upper-case or 63-digit hash.
        List<ThrowingRunnable> refused = Arrays.asList(
                () -> EarlyStageCleanup.command(stage + "0", owner, "fp", "CQ1301", expected, none),
                () -> EarlyStageCleanup.command(stage, owner.replace('0', '1'), "fp", "CQ1301", expected, none),
                () -> EarlyStageCleanup.command("/data/local/tmp/welt-installer-" + owner.toUpperCase(), owner.toUpperCase(), "fp", "CQ1301", expected, none),
                () -> EarlyStageCleanup.command(stage, owner, "fp", "CQ1302", expected, none),
                () -> EarlyStageCleanup.command(stage, owner, "", "CQ1301", expected, none),
                () -> EarlyStageCleanup.command(stage, owner, "fp", "CQ1301", noJar, none),
                () -> EarlyStageCleanup.command(stage, owner, "fp", "CQ1301", noRun, Map.of("scripts/run-step.sh", run)),
                () -> EarlyStageCleanup.command(stage, owner, "fp", "CQ1301", expected, Map.of("lib/x.so", extra)),
                () -> EarlyStageCleanup.command(stage, owner, "fp", "CQ1301", expected, Map.of(".hidden", extra)),
                () -> EarlyStageCleanup.command(stage, owner, "fp", "CQ1301", expected, Map.of("extra.apk", extra.toUpperCase())),
                () -> EarlyStageCleanup.command(stage, owner, "fp", "CQ1301", expected, Map.of("extra.apk", "c".repeat(63))));
        // The index in the message shows which case failed to throw.
        for (int i = 0; i < refused.size(); i++) assertThrows("case " + i, IOException.class, refused.get(i));
    }

    static String deficit(long data, long system, long dataFree, long dataRequired, long systemFree, long systemRequired) {
        return "SPACE_DEFICIT data=" + data + " system=" + system + " data_free=" + dataFree + " data_required=" + dataRequired
                + " system_free=" + systemFree + " system_required=" + systemRequired;
    }

    @Test public void installSpaceFailure() {
        // Data short by 1,572,864 bytes: 2,621,440 required minus 1,048,576 free is 1.5 MiB;
        // /system has room, so its deficit is 0.
        String line = deficit(1572864, 0, 1048576, 2621440, 10485760, 5242880);
        // The line is found in a wrapped cause, between other lines and with CR before the tail.
        String text = InstallSpaceFailure.description(new RuntimeException("wrap", new IOException("step failed\n" + line + "\r\ntail")));
        // MiB with one decimal and a decimal comma.
        assertTrue(text, text.startsWith("На ГУ недостаточно свободного места.\n"
                + "/data: свободно 1,0 МиБ; требуется 2,5 МиБ; не хватает 1,5 МиБ.\n"
                + "/system: свободно 10,0 МиБ; требуется 5,0 МиБ; не хватает 0,0 МиБ.\n"));
        // 9 bytes free rounds down to 0,0 МиБ.
        assertTrue(InstallSpaceFailure.description(new IOException(deficit(0, 1, 5, 5, 9, 10))).contains("/system: свободно 0,0 МиБ"));
        // Rejected: a deficit that does not equal required minus free, the line twice, no deficit
        // at all, a leading space, an interruption, post-boot failure or blocked marker in the
        // chain, and a message without the line.
        for (Throwable rejected : new Throwable[] {
                new IOException(deficit(1572863, 0, 1048576, 2621440, 10485760, 5242880)),
                new IOException(line + "\n" + line),
                new IOException(deficit(0, 0, 10, 5, 10, 5)),
                new IOException(" " + line),
                new IOException(line, new IOException("WELT_PROCESS_INTERRUPTED status=143")),
                new IOException("outer", new IOException(line + "\nWELT_POSTBOOT_CHECK_FAILED: x")),
                new IOException("WELT_REBOOT_BLOCKED: x", new IOException(line)),
                new IOException("no numbers")}) {
            assertNull(String.valueOf(rejected.getMessage()), InstallSpaceFailure.description(rejected));
        }
    }

    @Test public void myAppsProgress() {
        List<String> seen = new ArrayList<>();
        // The callback receives a running count starting at 1 and the file name taken from the
        // path.
        MyAppsProgress progress = new MyAppsProgress((ordinal, name) -> seen.add(ordinal + ":" + name));
        for (String line : new String[] {"WELT_MY_APPS_BEGIN path=/data/x/a.apk", "noise", "WELT_MY_APPS_BEGIN path=",
                "WELT_MY_APPS_BEGIN path=/data/dir/", null, " WELT_MY_APPS_BEGIN path=/c.apk", "WELT_MY_APPS_BEGIN path=b.apk"}) {
            progress.line(line);
        }
        // Only two lines count: the empty path, the directory path, null, noise and the indented
        // line are skipped, while the relative b.apk is taken.
        assertEquals(Arrays.asList("1:a.apk", "2:b.apk"), seen);
        // The marker counts at the start of a line, even with CRLF endings.
        assertTrue(MyAppsProgress.actionRequired("x\r\nWELT_ACTION_REQUIRED: enable install\r\n"));
        // Mid-line, the marker is ignored, and so is one with no space after the colon.
        assertFalse(MyAppsProgress.actionRequired("x WELT_ACTION_REQUIRED: y\nWELT_ACTION_REQUIRED:z"));
        assertFalse(MyAppsProgress.actionRequired(null));
    }
}
