/*
 * The component check against the stand-in unit with the packed assets (the test JVM runs
 * inside welt-phone, see stubs/test.sh).
 */
package com.minetor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationAuditTest {
    static final File PAYLOAD = new File("target/assets/payload");

    @Test public void checkReportsEveryComponentAndThenAnInstalledApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject manifest = new JSONObject(new String(context.getAssets().open("payload/manifest.json").readAllBytes(), StandardCharsets.UTF_8));
        InstallationAudit.Result first = InstallationAudit.check(context, AdbClientUnitTest.UNIT, manifest, null);
        assertTrue(first.complete);
        assertEquals(18, first.states.size());
        for (String apk : new String[] {"launcher", "systemui", "vehicle", "dvr", "settings", "assistant", "radio", "open-headunit"}) {
            assertEquals(apk, "not-current", first.states.get(apk).status);
        }
        assertEquals("Europe/Moscow", first.timeZones.get(0));
        assertEquals("Europe/Moscow", first.currentTimeZone);
        assertEquals(0, context.getCacheDir().list().length);

        String stage = "/data/local/tmp/welt-installer-" + "0123456789abcdef".repeat(2);
        try (AdbClient adb = new AdbClient(new File(context.getFilesDir(), "adb-keys"))) {
            adb.connect(AdbClientUnitTest.UNIT);
            assertFalse(adb.checked("ls /data/local/tmp").contains("welt-audit-"));
            adb.checked("mkdir -p " + stage + "/scripts");
            for (File file : new File(PAYLOAD, "scripts").listFiles()) adb.push(file, stage + "/scripts/" + file.getName(), null);
            for (String name : new String[] {"WeltInstallerHelper.jar", "radio.apk"}) adb.push(new File(PAYLOAD, name), stage + "/" + name, null);
            AdbClient.ShellResult step = adb.shell("sh " + stage + "/scripts/run-step.sh radio " + stage, 65536);
            assertTrue(step.output, step.output.endsWith("WELT_OK radio\nWELT_STEP_EXIT step=radio status=0\n"));
            adb.checked("rm -r " + stage);
        }
        assertEquals("current", InstallationAudit.check(context, AdbClientUnitTest.UNIT, manifest, null).states.get("radio").status);
    }
}
