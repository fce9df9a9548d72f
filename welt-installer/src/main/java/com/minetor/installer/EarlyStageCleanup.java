/*
 * Builds a root shell script that removes an installer staging directory only after proving it
 * still belongs to this client and holds nothing unexpected. command validates the path, owner,
 * device identity and file digests, then fills the SCRIPT template with per-file case arms,
 * re-verification lines and removal lines. The script checks context and shape, runs the
 * release-upload step, checks both again, then deletes; any failed check prints a
 * WELT_STAGE_PRESERVED reason and exits 0, leaving the stage in place.
 */
package com.minetor.installer;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

final class EarlyStageCleanup {
    /**
     * The second context and shape pass catches anything the release step left behind before
     * deletion, and the release counts as confirmed only with exactly one OK line and no hold or
     * reboot-block marker.
     */
    private static final String SCRIPT = "set -eu\nstage=@STAGE@\nowner=@OWNER@\nexpected_fingerprint=@FINGERPRINT@\nexpected_model=@MODEL@\npreserve() { printf 'WELT_STAGE_PRESERVED %s\\n' \"$1\"; exit 0; }\ncontext() {\n  [ \"$(id -u)\" = 0 ] || preserve uid\n  [ -d \"$stage\" ] && [ ! -L \"$stage\" ] || preserve directory\n  [ \"$(readlink -f \"$stage\")\" = \"$stage\" ] || preserve canonical\n  [ -f \"$stage/.client-owner\" ] && [ ! -L \"$stage/.client-owner\" ] || preserve owner-file\n  [ \"$(cat \"$stage/.client-owner\")\" = \"$owner\" ] || preserve owner\n  [ \"$(getprop ro.product.model)\" = \"$expected_model\" ] && [ \"$(getprop ro.build.fingerprint)\" = \"$expected_fingerprint\" ] || preserve identity\n  [ \"$(getprop ro.build.version.sdk)\" = 23 ] && [ \"$(getprop ro.product.cpu.abi)\" = armeabi-v7a ] || preserve profile\n  for evidence in backups holds reboot.blocked rootfs.reboot-check adb-transaction adb-autostart.restore.manual-boot; do\n    [ ! -e \"$stage/$evidence\" ] && [ ! -L \"$stage/$evidence\" ] || preserve recovery-context\n  done\n}\nverified() {\n  [ -f \"$1\" ] && [ ! -L \"$1\" ] || preserve resource-type\n  if value=$(CLASSPATH=\"$stage/WeltInstallerHelper.jar\" app_process / WeltInstallerHelper hash \"$1\"); then :; else exit \"$?\"; fi\n  value=${value%% *}\n  [ \"$value\" = \"$2\" ] || preserve resource-hash\n}\nallowed() {\n  case \"$1\" in\n    \"$stage/.client-owner\") [ -f \"$1\" ] && [ ! -L \"$1\" ] || preserve owner-file;;\n    \"$stage/scripts\") [ -d \"$1\" ] && [ ! -L \"$1\" ] || preserve script-directory;;\n    \"$stage/space-input.tsv\") [ -f \"$1\" ] && [ ! -L \"$1\" ] || preserve scratch-type;;\n@ALLOW_CASES@\n    *) preserve unknown-entry;;\n  esac\n}\nshape() {\n  for entry in \"$stage\"/* \"$stage\"/.[!.]* \"$stage\"/..?*; do\n    if [ -e \"$entry\" ] || [ -L \"$entry\" ]; then allowed \"$entry\"; fi\n  done\n  for entry in \"$stage/scripts/\"* \"$stage/scripts/\".[!.]* \"$stage/scripts/\"..?*; do\n    if [ -e \"$entry\" ] || [ -L \"$entry\" ]; then allowed \"$entry\"; fi\n  done\n@REQUIRED@\n}\ncontext\nshape\n# The pinned release command is permitted only after proving no recovery state exists.\nif released=$(sh \"$stage/scripts/run-step.sh\" release-upload \"$stage\"); then :; else exit \"$?\"; fi\nprintf '%s\\n' \"$released\"\nprintf '%s\\n' \"$released\" | (\n  complete=0\n  while IFS= read -r line; do\n    case \"$line\" in\n      'WELT_OK release-upload') complete=$((complete + 1));;\n      *HOLD_RETAINED*|*WELT_REBOOT_BLOCKED*) exit 1;;\n    esac\n  done\n  [ \"$complete\" = 1 ]\n) || preserve release-unconfirmed\ncontext\nshape\n@DELETE@\nrm -f \"$stage/space-input.tsv\" \"$stage/.client-owner\"\nrmdir \"$stage/scripts\"\nrmdir \"$stage\"\nprintf '%s\\n' WELT_EARLY_STAGE_REMOVED\n";
    /** Wraps a value in single quotes for the POSIX shell. */
    private static String shellQuote(String value) {
        // Each embedded quote closes the string, adds a double-quoted quote and reopens; for
        // example it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
    static String command(String stage, String owner, String fingerprint, String model,
                          Map<String, String> expected, Map<String, String> required)
            throws IOException {
        // The 32 hex characters after the fixed prefix must equal owner, which the script later
        // compares with .client-owner.
        if (stage == null || !stage.matches("/data/local/tmp/welt-installer-[a-f0-9]{32}")
                || owner == null || !stage.endsWith("-" + owner)
                || !owner.matches("[a-f0-9]{32}")) {
            throw new IOException("Не подтверждён собственный каталог подготовки");
        }
        if (fingerprint == null || fingerprint.isEmpty() || model == null
                || !model.startsWith("CQ1301")) {
            throw new IOException("Не подтверждён профиль ГУ");
        }
        // Sorting by name keeps the generated script stable; expected is added last, so its digest
        // wins when a name is in both maps.
        TreeMap<String, String> files = new TreeMap<String, String>();
        files.putAll(required);
        files.putAll(expected);
        // The script depends on both: the jar computes hashes and run-step.sh performs the
        // release.
        if (!expected.containsKey("WeltInstallerHelper.jar")
                || !expected.containsKey("scripts/run-step.sh")) {
            throw new IOException("Служебные файлы не подтверждены");
        }
        StringBuilder allow = new StringBuilder();
        StringBuilder recheck = new StringBuilder();
        StringBuilder delete = new StringBuilder();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            String name = entry.getKey();
            String digest = entry.getValue();
            // A name is one entry at the top level or under scripts/, never starts with a dot, and
            // has no quote, dollar or space, so it can sit unquoted inside the double-quoted shell
            // words below.
            if (!name.matches("(?:scripts/)?[A-Za-z0-9][A-Za-z0-9._-]*")
                    || !digest.matches("[a-f0-9]{64}")) {
                throw new IOException("Некорректный список файлов подготовки");
            }
            // Each name becomes a case arm that hash-checks the entry; anything on the device not
            // listed falls through to unknown-entry.
            allow.append("    \"$stage/").append(name).append("\") verified \"$1\" ")
                    .append(shellQuote(digest)).append(";;\n");
            // Only expected names are re-verified in shape, so a required-only file is checked
            // when present but its absence does not preserve the stage.
            if (expected.containsKey(name)) {
                recheck.append("  verified \"$stage/").append(name).append("\" ")
                        .append(shellQuote(digest)).append("\n");
            }
            // rm -f tolerates already absent files; the final rmdir calls fail under set -eu if
            // anything remains.
            delete.append("rm -f \"$stage/").append(name).append("\"\n");
        }
        return SCRIPT.replace("@STAGE@", shellQuote(stage))
                .replace("@OWNER@", shellQuote(owner))
                .replace("@FINGERPRINT@", shellQuote(fingerprint))
                .replace("@MODEL@", shellQuote(model))
                .replace("@ALLOW_CASES@", allow.toString())
                .replace("@REQUIRED@", recheck.toString())
                .replace("@DELETE@", delete.toString());
    }
}
