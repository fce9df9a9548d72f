/*
 * Runs the head-unit tools from WeltInstallerHelper.jar and WeltClockSntpProbe.jar on the head
 * unit stand-in (stubs/headunit at 10.77.0.2, app_process under Robolectric sdk 35) as root, each
 * from a fresh stage /data/local/tmp/welt-installer-<32 hex> that is removed afterwards.
 */
package com.minetor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test starts from a root shell on the unit and a fresh stage holding both jars and the
 * scripted step runner; the helpers below send every tool through app_process, and runJob drives
 * the start, status and result cycle that the job tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceJobsTest {
    /**
     * Read relative to the test's working directory; setup pushes both jars from here into every
     * new stage.
     */
    static final File PAYLOAD = new File("target/assets/payload");
    /**
     * The jar holding the telemetry collector and both job classes; the SNTP probe lives in the
     * other jar.
     */
    static final String HELPER = "WeltInstallerHelper.jar";
    /** Stands in for the staged step runner: prints the markers each job checks for. */
    static final String RUN_STEP = "#!/system/bin/sh\nstep=$1 stage=$2\ncase $step in\n"
            + "postboot-cleanup) echo 'WELT_OK postboot-cleanup' ;;\n"
            + "backup) b=$stage/backups; mkdir -p \"$b\" && head -c 2048 /dev/zero > \"$b/backup.tar\""
            + " && echo 'exit 0' > \"$b/restore.sh\" && : > \"$b/complete\" && echo \"WELT_OK backup $3\" || exit 1 ;;\n"
            + "*) exit 2 ;;\nesac\necho \"WELT_STEP_EXIT step=$step status=0\"\n";
    /**
     * Holds the adb key folder and every local file that put writes before pushing; JUnit deletes
     * it after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private AdbClient adb;
    /**
     * boot is read once in setup and passed to the jobs as this boot's identity; stage stays null
     * if setup fails before naming it, which removeStage checks.
     */
    private String stage, boot;

    /**
     * Order matters: root first, so the boot id and every later command run as uid 0, then the
     * stage directory, then the files pushed into it.
     */
    @Before public void rootAndStage() throws Exception {
        adb = new AdbClient(temp.newFolder("keys"));
        AdbClientUnitTest.connectBooted(adb);
        // As RootConsole does: ask adbd for root, then reconnect until the shell is uid 0.
        boolean root = adb.checked("id -u").trim().equals("0");
        // Restarting adbd as root drops the current connection, so the loop below reconnects
        // rather than reusing the client.
        if (!root) adb.requestRoot();
        // 30_000_000_000 ns is a 30 s budget; the loop ends only once `id -u` prints 0.
        for (long deadline = System.nanoTime() + 30_000_000_000L; !root; ) {
            if (System.nanoTime() > deadline) fail("unit did not restart adbd as root");
            // Wait half a second between attempts while adbd comes back.
            Thread.sleep(500);
            // Connects on port 5555; while adbd is still restarting, connect or the id check
            // throws IOException, so the client is closed and the next pass tries again.
            try { adb.connect(AdbClientUnitTest.UNIT, 5555, 4000); root = adb.checked("id -u").trim().equals("0"); }
            catch (java.io.IOException retry) { adb.close(); }
        }
        // Read after root is confirmed, from the same shell the jobs will use.
        boot = adb.checked("cat /proc/sys/kernel/random/boot_id").trim();
        // A UUID without its dashes gives exactly 32 hex digits, the stage name form the tools
        // expect.
        stage = "/data/local/tmp/welt-installer-" + UUID.randomUUID().toString().replace("-", "");
        // scripts/ must exist before put pushes run-step.sh into it.
        adb.checked("mkdir -p " + stage + "/scripts");
        for (String jar : new String[] {HELPER, "WeltClockSntpProbe.jar"})
            adb.push(new File(PAYLOAD, jar), stage + "/" + jar, null);
        put("scripts/run-step.sh", RUN_STEP);
    }

    /**
     * The shell prints "gone" only when the path no longer exists after rm -rf, so any leftover
     * fails the test; the finally closes the connection even when that assertion fails.
     */
    @After public void removeStage() throws Exception {
        try {
            if (stage != null) assertEquals("gone\n", adb.checked("rm -rf " + stage + "; [ -e " + stage + " ] || echo gone"));
        } finally { adb.close(); }
    }

    /**
     * Each call writes to a new temp file as UTF-8, so pushing the same name twice, as the
     * telemetry test does, replaces the staged copy.
     */
    private void put(String name, String text) throws Exception {
        File local = temp.newFile();
        Files.write(local.toPath(), text.getBytes(StandardCharsets.UTF_8));
        adb.push(local, stage + "/" + name, null);
    }

    /** app_process with the given staged jar; stderr is merged into the output. */
    private AdbClient.ShellResult run(String jar, String arguments) throws Exception {
        // The CLASSPATH prefix sets the environment for this one command only; app_process then
        // takes "/" as its directory and the first word of arguments as the class to run.
        return adb.shell("CLASSPATH=" + stage + "/" + jar + " /system/bin/app_process / " + arguments, 1 << 20);
    }

    /** Requires exit 0 and exactly one output line, and parses it as JSON. */
    private JSONObject json(String jar, String arguments) throws Exception {
        AdbClient.ShellResult result = run(jar, arguments);
        // The pattern admits one line from "{" to "}" followed by a newline, so any stray output
        // or stack trace fails here, with the output as the message.
        assertTrue(result.output, result.exit == 0 && result.output.matches("\\{[^\n]*\\}\n"));
        return new JSONObject(result.output);
    }

    @Test public void telemetrySnapshotRecordsFirmwareAndErrors() throws Exception {
        // Read from the unit so the expected value matches whatever build it runs.
        String fingerprint = adb.checked("getprop ro.build.fingerprint").trim();
        // The catalog the app ships in its payload.
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(
                new File(InstallationAuditTest.PAYLOAD, "telemetry-readers.json").toPath()), StandardCharsets.UTF_8));
        // The catalog is pushed as shipped the first time; the second half of the test edits it
        // and pushes it again.
        put("telemetry-readers.json", catalog.toString());
        JSONObject snapshot = json(HELPER, "WeltTelemetryCollector " + stage + "/telemetry-readers.json");
        JSONObject firmware = snapshot.getJSONObject("firmware");
        // Joining the two fields checks the model and the fingerprint in a single assertion.
        assertEquals("CQ1301 " + fingerprint, firmware.getString("ro.product.model") + " " + firmware.getString("ro.build.fingerprint"));
        // No collectionError means the catalog was accepted for this firmware.
        assertFalse(snapshot.toString(), snapshot.has("collectionError"));
        // Neither source file exists on the stand-in; each failure is kept under its own key.
        JSONObject copies = snapshot.getJSONObject("configurationCopies");
        // Only the exception prefix is fixed for the cache copy; the bootcfg error must also name
        // the path it read.
        assertTrue(copies.getString("cacheError").startsWith("FileNotFoundException: "));
        assertTrue(copies.getString("bootcfgError").startsWith("FileNotFoundException: /dev/block/bootcfg"));
        // sdk 35 has no IActivityManager.getContentProviderExternal(String,int,IBinder).
        assertFalse(snapshot.has("configuration"));
        assertTrue(snapshot.getString("configurationError"), snapshot.getString("configurationError")
                .startsWith("NoSuchMethodException: android.app.IActivityManager.getContentProviderExternal"));
        // The unit's vehicle services answer with its own VIN and MCU version.
        assertEquals(adb.checked("cat /data/vehicle/vin").trim(), snapshot.getString("vin"));
        // Like the VIN, compared with the file on the unit, so the test fixes no particular value.
        assertEquals(adb.checked("cat /data/vehicle/mcu_version").trim(), snapshot.getString("mcu"));
        // Compared as exact text: three readers requested, three collected, none optional and
        // unavailable, no errors; a change in key order also fails.
        assertEquals(snapshot.toString(), "{\"requested\":3,\"collected\":3,\"optionalUnavailable\":0,\"errors\":0}",
                snapshot.getJSONObject("collectionSummary").toString());

        // A fingerprints array takes precedence over the single field; the other build is refused.
        catalog.put("fingerprints", new JSONArray().put(fingerprint.replace("/66:", "/29:")));
        put("telemetry-readers.json", catalog.toString());
        snapshot = json(HELPER, "WeltTelemetryCollector " + stage + "/telemetry-readers.json");
        // The refusal is reported inside the JSON with exit 0, since json() still requires exit 0
        // and one line.
        assertEquals("IOException: Getter catalog is not compatible with this firmware", snapshot.getString("collectionError"));
        // The firmware block is still written on refusal, while no readers run, as the next line
        // checks.
        assertEquals("CQ1301", snapshot.getJSONObject("firmware").getString("ro.product.model"));
        assertFalse(snapshot.has("collectionSummary") || snapshot.has("telemetry"));
    }

    /** start, status until DONE/FAILED, result; returns the result output. */
    private String runJob(String cls, String marker, String startArgs, String queryArgs) throws Exception {
        // The first state may already be DONE 0 if the job finished before start returned; any
        // other first answer fails.
        AdbClient.ShellResult started = run(HELPER, cls + " start " + startArgs);
        assertTrue(started.output, started.exit == 0 && started.output.matches(marker + " (STARTING|RUNNING|DONE 0)\n"));
        // 90 s in nanoseconds, shared by all status polls of one job.
        long deadline = System.nanoTime() + 90_000_000_000L;
        // Starts from start's own state line and polls status back to back, each poll being an adb
        // round trip, until a DONE or FAILED line with an exit number appears.
        for (String state = started.output.trim(); !state.matches(marker + " (DONE|FAILED) [0-9]+"); ) {
            if (System.nanoTime() > deadline) fail(cls + " still " + state);
            state = run(HELPER, cls + " status " + queryArgs).output.trim();
        }
        // Asked only after a final state; the caller compares this output as exact text.
        AdbClient.ShellResult result = run(HELPER, cls + " result " + queryArgs);
        assertEquals(result.output, 0, result.exit);
        return result.output;
    }

    @Test public void postbootJobRunsOnceForThisBootOnly() throws Exception {
        // The same stage and boot id serve both start and the status and result queries.
        String args = stage + " " + boot;
        // The step's markers from RUN_STEP, a blank line, then the job's final state line.
        assertEquals("WELT_OK postboot-cleanup\nWELT_STEP_EXIT step=postboot-cleanup status=0\n\nWELT_POSTBOOT_JOB DONE 0\n",
                runJob("WeltPostbootJob", "WELT_POSTBOOT_JOB", args, args));
        // The job keeps its state in a directory named for the boot, and the state file must be
        // mode 600.
        assertEquals("600", adb.checked("stat -c %a " + stage + "/postboot-job-" + boot + "/state").trim());
        // A request naming another boot is refused before any job directory is touched.
        AdbClient.ShellResult refused = run(HELPER, "WeltPostbootJob start " + stage + " " + UUID.randomUUID());
        assertTrue(refused.output, refused.exit == 1
                && refused.output.startsWith("java.io.IOException: Postboot boot identity changed\n"));
        // Exactly one job directory remains, the one for the current boot.
        assertEquals("postboot-job-" + boot, adb.checked("ls " + stage + " | grep postboot-job").trim());
    }

    @Test public void backupJobProducesArchiveAndRefusesOtherBoot() throws Exception {
        // Start takes the stage, the component list and the boot id, while status and result take
        // only the stage; RUN_STEP echoes the list back as its third argument.
        assertEquals("WELT_OK backup apps,settings\nWELT_STEP_EXIT step=backup status=0\n\nWELT_BACKUP_JOB DONE 0\n",
                runJob("WeltBackupJob", "WELT_BACKUP_JOB", stage + " apps,settings " + boot, stage));
        // 2048 bytes matches the head -c 2048 in RUN_STEP, showing the archive came from the
        // staged step.
        assertEquals("2048", adb.checked("stat -c %s " + stage + "/backups/backup.tar").trim());
        // A random UUID gives a boot id that cannot match this boot.
        AdbClient.ShellResult refused = run("WeltInstallerHelper.jar",
                "WeltBackupJob start " + stage + " apps " + UUID.randomUUID());
        assertTrue(refused.output, refused.exit == 1 && refused.output.startsWith("java.io.IOException: Backup boot changed\n"));
        // The finished job is untouched by the refused request.
        assertEquals("WELT_BACKUP_JOB DONE 0\n", run(HELPER, "WeltBackupJob status " + stage).output);
    }

    @Test public void sntpProbeReportsAndProbes() throws Exception {
        JSONObject report = json("WeltClockSntpProbe.jar", "WeltClockSntpProbe report");
        assertTrue(report.toString(), report.getBoolean("ok") && report.getString("mode").equals("report"));
        // uid 0 confirms the probe ran in the root shell from setup.
        assertEquals(0, report.getInt("uid"));
        // Report mode carries no probe fields.
        assertFalse(report.has("request_time_success") || report.has("server"));

        // Probe mode takes a server and a timeout in milliseconds, both echoed back in the JSON.
        JSONObject probe = json("WeltClockSntpProbe.jar", "WeltClockSntpProbe probe pool.ntp.org 1000");
        assertTrue(probe.toString(), probe.getBoolean("ok") && probe.getString("mode").equals("probe"));
        assertEquals("pool.ntp.org", probe.getString("server"));
        assertEquals(1000, probe.getInt("timeout_ms"));
        // SntpClient is a stub on sdk 35, so the request fails and no NTP fields follow.
        assertFalse(probe.getBoolean("request_time_success"));
        // With the request failed, no timing fields are written at all.
        assertFalse(probe.has("ntp_epoch_ms") || probe.has("round_trip_ms"));
    }
}
