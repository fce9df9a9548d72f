/*
 * Tests that pin the parsing and selection rules of InstallationAudit, PayloadPlan, UsbApkCopy and
 * CarServiceDiagnostic, using hand-built device transcripts and fake backends. statuses() builds
 * an audit transcript with one WELT_STATUS line per id in IDS, where only dvr is current, and then
 * appends the caller's extra lines. refused() turns "parse must throw IOException" into a one-line
 * assertion. Each test first feeds a well-formed input, then variants that each break a single
 * rule and must be rejected or downgraded. The temporary folder only supplies the files for the
 * ELF header check.
 */
package com.minetor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the component check and the payload upload rest on. */
public class PayloadRulesTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the ELF files
     * written below never collide between runs.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The full set of component ids the audit transcript must report; dropping the radio line
     * below is refused, so a transcript lacking any one listed id is expected to fail.
     */
    static final String[] IDS = {"whitelist", "adb-autostart", "launcher", "systemui", "vehicle", "settings", "dvr",
            "carservice", "time", "locale", "timezone", "assistant", "radio", "open-headunit", "mic-gain", "hide-apps",
            "hide-activation", "my-apps"};
    /**
     * Fingerprint prefix; callers append a build number and suffix, e.g. BUILD +
     * "29:user/dev-keys", and builds 29 and 66 lead to different microphone choices below.
     */
    static final String BUILD = "HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/";
    /**
     * 64 hex characters, the length of a SHA-256 hex digest, used as the expected hash of every
     * test resource.
     */
    static final String HASH = "ab".repeat(32);

    /**
     * The leading "noise\r\n" line means the parser must skip unrelated lines and accept CRLF
     * endings; with no extra lines there is no WELT_STATUS_COMPLETE terminator, which parse
     * refuses.
     */
    static String statuses(String... extra) {
        StringBuilder out = new StringBuilder("noise\r\n");
        for (String id : IDS) out.append("WELT_STATUS ").append(id).append(id.equals("dvr") ? " current\n" : " not-current\n");
        for (String line : extra) out.append(line).append('\n');
        return out.toString();
    }

    /**
     * Only IOException counts as a refusal; any other exception escapes and errors the test
     * instead of passing it.
     */
    static void refused(String output) {
        try {
            InstallationAudit.parse(output);
            fail(output);
        } catch (IOException expected) {
        }
    }

    /**
     * The rejected variants are, in order: no terminator, a doubled terminator, a repeated id
     * after the list, an unknown id, a missing id, an unknown state word and a trailing space
     * after the state.
     */
    @Test public void auditOutputIsStrict() throws Exception {
        assertTrue(InstallationAudit.parse(statuses("WELT_STATUS_COMPLETE")).get("dvr").current);
        refused(statuses());
        refused(statuses("WELT_STATUS_COMPLETE", "WELT_STATUS_COMPLETE"));
        refused(statuses("WELT_STATUS dvr current", "WELT_STATUS_COMPLETE"));
        refused(statuses("WELT_STATUS bogus current", "WELT_STATUS_COMPLETE"));
        refused(statuses("WELT_STATUS_COMPLETE").replace("WELT_STATUS radio not-current\n", ""));
        refused(statuses("WELT_STATUS_COMPLETE").replace("radio not-current", "radio newer"));
        refused(statuses("WELT_STATUS_COMPLETE").replace("radio not-current", "radio not-current "));

        // Time zones follow the status terminator, end with WELT_TIMEZONES_COMPLETE, and name the
        // current zone after that.
        String zones = statuses("WELT_STATUS_COMPLETE", "WELT_TIMEZONE UTC", "WELT_TIMEZONE Europe/Moscow",
                "WELT_TIMEZONE Asia/Tokyo", "WELT_TIMEZONES_COMPLETE", "WELT_CURRENT_TIMEZONE Asia/Tokyo");
        InstallationAudit.Result result = InstallationAudit.parseResult(zones);
        // The expected order differs from the input order UTC, Europe/Moscow, Asia/Tokyo, so
        // parseResult reorders the list and this assertion fixes that order.
        assertEquals(Arrays.asList("Europe/Moscow", "Asia/Tokyo", "UTC"), result.timeZones);
        assertEquals("Asia/Tokyo", result.currentTimeZone);
        // A current zone that is not in the listed set yields null rather than an error.
        assertNull(InstallationAudit.parseResult(zones.replace("CURRENT_TIMEZONE Asia/Tokyo", "CURRENT_TIMEZONE Asia/Seoul")).currentTimeZone);
        // Broken zone sections (no terminator, a path-like name, a duplicate zone, a zone after
        // the terminator) only empty the zone data; the component states are still returned,
        // unlike a broken status section, which fails the whole parse.
        for (String broken : new String[] {zones.replace("WELT_TIMEZONES_COMPLETE\n", ""), zones.replace("Asia/Tokyo\nWELT", "../etc\nWELT"),
                zones.replace("WELT_TIMEZONE UTC", "WELT_TIMEZONE Asia/Tokyo"), zones + "WELT_TIMEZONE America/Lima\n"}) {
            InstallationAudit.Result kept = InstallationAudit.parseResult(broken);
            assertTrue(kept.timeZones.isEmpty());
            assertNull(kept.currentTimeZone);
            assertTrue(kept.states.get("dvr").current);
        }
    }

    /**
     * Only id and file vary; every resource carries HASH and a size of 1.
     */
    static PayloadPlan.Resource resource(String id, String file) { return new PayloadPlan.Resource(id, file, HASH, 1); }

    /**
     * Helper and run-step land in bootstrap even though neither is selected. Selecting mic-gain
     * brings both microphone files, whitelist brings only whitelist-recovery, and time brings
     * ntp-probe, while radio and adb-init-rule stay out.
     */
    @Test public void planSplitsBootstrapAndPicksOneMicrophone() {
        List<PayloadPlan.Resource> all = new ArrayList<>();
        for (String[] item : new String[][] {{"helper", "WeltInstallerHelper.jar"}, {"run-step", "scripts/run-step.sh"},
                {"launcher", "launcher.apk"}, {"radio", "radio.apk"}, {"mic-gain", "mic-gain.conf"}, {"mic-gain-wbs", "mic-gain-wbs.conf"},
                {"whitelist", "whitelist.xml"}, {"whitelist-recovery", "whitelist-recovery.xml"}, {"adb-init-rule", "init.welt-adb.rc"},
                {"ntp-probe", "WeltClockSntpProbe.jar"}}) {
            all.add(resource(item[0], item[1]));
        }
        PayloadPlan plan = new PayloadPlan(all, new HashSet<>(Arrays.asList("launcher", "mic-gain", "whitelist", "time")));
        assertEquals(Arrays.asList("helper", "run-step"), ids(plan.bootstrap));
        assertEquals(Arrays.asList("launcher", "mic-gain", "mic-gain-wbs", "whitelist-recovery", "ntp-probe"), ids(plan.payloads));
        // payloadsFor keeps exactly one microphone file per device: CQ1301 on build 29 gets the
        // wideband file, CQ1301-AA on the same build gets the plain one.
        assertEquals(Arrays.asList("launcher", "mic-gain-wbs", "whitelist-recovery", "ntp-probe"), ids(plan.payloadsFor("CQ1301", BUILD + "29:user/dev-keys")));
        assertEquals(Arrays.asList("launcher", "mic-gain", "whitelist-recovery", "ntp-probe"), ids(plan.payloadsFor("CQ1301-AA", BUILD + "29:user/dev-keys")));
        assertTrue(PayloadPlan.usesWidebandMicrophone("CQ1301-AA", BUILD + "66:user/dev-keys"));
        assertFalse(PayloadPlan.usesWidebandMicrophone("CQ1302", BUILD + "66:user/dev-keys"));
        // Only lines that start with WELT_NO_UPLOAD= count ("x WELT_NO_UPLOAD=dvr" is ignored),
        // the value is trimmed (" radio") and CRLF is accepted.
        assertEquals(new HashSet<>(Arrays.asList("launcher", "radio")), PayloadPlan.noUploads("WELT_NO_UPLOAD=launcher\r\nx WELT_NO_UPLOAD=dvr\nWELT_NO_UPLOAD= radio\n"));
        // Index 5 is mic-gain-wbs. Once it is gone, a device that needs the wideband file makes
        // payloadsFor throw IllegalStateException instead of falling back to the plain file.
        all.remove(5);
        try {
            new PayloadPlan(all, new HashSet<>(Arrays.asList("mic-gain"))).payloadsFor("CQ1301", BUILD + "66:user/dev-keys");
            fail("no wideband resource");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Keeps list order, so the equality checks above also check ordering.
     */
    static List<String> ids(List<PayloadPlan.Resource> resources) {
        List<String> ids = new ArrayList<>();
        for (PayloadPlan.Resource resource : resources) ids.add(resource.id);
        return ids;
    }

    /**
     * Every command returns the same output and every path the same hash, so each case controls
     * exactly what tryCopy sees.
     */
    static UsbApkCopy.Backend backend(String output, String hash) {
        return new UsbApkCopy.Backend() {
            @Override public String run(String command) { return output; }
            @Override public String hash(String path) { return hash; }
        };
    }

    /**
     * A single COPIED marker with a matching hash gives true, and a lone FALLBACK gives false. A
     * file path with a directory, or a carservice resource, gives false with a null backend, so
     * those cases are decided before the backend is used.
     */
    @Test public void usbCopyNeedsOneMarkerAndTheHash() throws Exception {
        String dir = "/data/local/tmp/welt-installer-abc";
        PayloadPlan.Resource apk = resource("launcher", "launcher.apk");
        assertTrue(UsbApkCopy.tryCopy(dir, apk, backend("x\nWELT_USB_APK_COPIED\n", HASH)));
        assertFalse(UsbApkCopy.tryCopy(dir, apk, backend("WELT_USB_APK_FALLBACK", null)));
        assertFalse(UsbApkCopy.tryCopy(dir, resource("launcher", "apk/launcher.apk"), null));
        assertFalse(UsbApkCopy.tryCopy(dir, resource("carservice", "carservice.apk"), null));
        // Empty output, both markers together, or a doubled COPIED marker each throw rather than
        // returning false.
        for (String output : new String[] {"", "WELT_USB_APK_COPIED\nWELT_USB_APK_FALLBACK", "WELT_USB_APK_COPIED\nWELT_USB_APK_COPIED"}) {
            try {
                UsbApkCopy.tryCopy(dir, apk, backend(output, HASH));
                fail(output);
            } catch (IOException expected) {
            }
        }
        // A copied file whose hash differs throws, and the message must name the file.
        try {
            UsbApkCopy.tryCopy(dir, apk, backend("WELT_USB_APK_COPIED", "cd".repeat(32)));
            fail("hash mismatch");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("launcher.apk"));
        }
    }

    /**
     * parse returns a record when the reported hash differs from the expected one. It returns null
     * for status=matched or a disk hash equal to the expected one. It throws for empty output, a
     * doubled marker, a disk entry of 51 bytes, and an expected field that disagrees with the hash
     * passed in.
     */
    @Test public void carServiceDiagnosticMarkerAndElf() throws Exception {
        String other = "cd".repeat(32);
        CarServiceDiagnostic.Record record = CarServiceDiagnostic.parse(
                "WELT_CARSERVICE_DIAGNOSTIC source=running bytes=100 sha256=" + other + " expected=" + HASH + "\n", HASH);
        assertEquals("running", record.source);
        assertEquals(100, record.bytes);
        assertNull(CarServiceDiagnostic.parse("WELT_CARSERVICE_DIAGNOSTIC status=matched", HASH));
        assertNull(CarServiceDiagnostic.parse("WELT_CARSERVICE_DIAGNOSTIC source=disk bytes=100 sha256=" + HASH + " expected=" + HASH, HASH));
        for (String bad : new String[] {"", "WELT_CARSERVICE_DIAGNOSTIC status=matched\nWELT_CARSERVICE_DIAGNOSTIC status=matched",
                "WELT_CARSERVICE_DIAGNOSTIC source=disk bytes=51 sha256=" + other + " expected=" + HASH,
                "WELT_CARSERVICE_DIAGNOSTIC source=disk bytes=100 sha256=" + other + " expected=" + other}) {
            try {
                CarServiceDiagnostic.parse(bad, HASH);
                fail(bad);
            } catch (IOException expected) {
            }
        }
        // A minimal ELF32 header: magic, class 1 (32-bit), data 1 (little-endian), version 1,
        // e_type 3 (shared object) at offset 16, e_machine 40 (ARM) at 18, e_version 1 at 20 and
        // e_ehsize 52 at 40.
        byte[] elf = new byte[60];
        byte[] head = {0x7f, 'E', 'L', 'F', 1, 1, 1};
        System.arraycopy(head, 0, elf, 0, head.length);
        elf[16] = 3; elf[18] = 40; elf[20] = 1; elf[40] = 52;
        File good = folder.newFile();
        Files.write(good.toPath(), elf);
        CarServiceDiagnostic.requireElf(good);
        // Bumping the class, data, machine or header-size byte each makes requireElf throw, so
        // each of those fields is checked.
        for (int index : new int[] {4, 5, 18, 40}) {
            byte[] copy = elf.clone();
            copy[index]++;
            File bad = folder.newFile();
            Files.write(bad.toPath(), copy);
            try {
                CarServiceDiagnostic.requireElf(bad);
                fail("byte " + index);
            } catch (IOException expected) {
            }
        }
    }
}
