/*
 * Builds the root shell commands that check, before a reboot, that /system (and the root
 * filesystem when the stage asks for it) is mounted read-only, and judges their output.
 * guardCommand is the shared check body: shellCommand embeds it with a literal stage path,
 * probeScript wraps it in a script that takes the path as its argument, and probeCommand runs that
 * script from the stage only after its SHA-256 matches. requireSafe parses the transcript and
 * accepts only the exact lines the check prints. Every rejection, whether from Java or the shell,
 * carries the WELT_REBOOT_BLOCKED prefix that isBlocked searches for in exception chains.
 */
package com.minetor.installer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RebootPolicy {
    private RebootPolicy() {}

    /**
     * These pieces must match, character for character, what the awk END block prints. The awk
     * prints count=1 fs=ext4 mount=ro super=ro only after it finds exactly one mount at the
     * target, one separator and ext4, with exactly one ro and no rw in both the mount and super
     * options.
     */
    private static final String MOUNT_DETAILS = " count=1 fs=ext4 mount=ro super=ro";
    /**
     * requireSafe completes this with 10 or 11. The awk prints /dev/block/ followed by mmcblk0p10
     * or mmcblk0p11, the only blocks the guard maps.
     */
    private static final String ROOTFS_DEVICE_PREFIX = " device=/dev/block/mmcblk0p";

    /**
     * The guard echoes this when rootfs.reboot-check exists in the stage, and requireSafe takes
     * its count (0 or 1) as the number of rootfs lines each namespace must have.
     */
    private static final String ROOTFS_REQUIRED = "WELT_ROOTFS_CHECK_REQUIRED";

    // Пространства имён монтирования, для которых shell-проверка печатает RO-строки.
    private static final String[] NAMESPACES =
            {"current", "init", "system_server"};
    /**
     * Matches a whole line that is the marker alone or the marker followed by a colon and detail,
     * with an optional trailing CR; a marker in the middle of a line does not count.
     */
    private static final Pattern REBOOT_BLOCKED =
            Pattern.compile(
                    "(?m)^WELT_REBOOT_BLOCKED(?::[^\\r\\n]*)?\\r?$");
    private static final Pattern SHELL_ERROR =
            Pattern.compile("(?m)^WELT_ERROR(?::[^\\r\\n]*)?\\r?$");
    /**
     * A single fixed line with an optional trailing CR; nothing but the exact text matches.
     */
    private static final Pattern ROOTFS_ABORT =
            Pattern.compile(
                    "(?m)^WELT_ROOTFS_ABORTED_BEFORE_WRITE ro=verified originals=verified\\r?$");

    /**
     * The message starts with the marker, so hasBlockMarker recognises Java-side rejections the
     * same way as the lines printed by the shell's welt_reboot_fail.
     */
    private static IOException blocked(String detail) {
        return new IOException("WELT_REBOOT_BLOCKED: " + detail);
    }

    static boolean hasBlockMarker(String message) {
        return message != null
                && REBOOT_BLOCKED.matcher(message).find();
    }

    public static boolean isBlocked(Throwable error) {
        // Просматривается цепочка причин, не глубже 32 уровней.
        for (int depth = 0; error != null && depth < 32;
                depth++, error = error.getCause()) {
            // Only messages are tested, so a marker in any wrapped cause counts; the depth bound
            // also keeps a cyclic cause chain from looping forever.
            if (hasBlockMarker(error.getMessage())) return true;
        }
        return false;
    }

    public static boolean rootfsAbortedBeforeWrite(Throwable error) {
        // Требуется ровно одна строка об отмене до записи и отсутствие блокировки.
        if (error == null || error.getMessage() == null || isBlocked(error)) {
            return false;
        }
        Matcher matcher =
                ROOTFS_ABORT.matcher(error.getMessage());
        // The second find resumes after the first match, so a message with two abort lines returns
        // false.
        return matcher.find() && !matcher.find();
    }

    public static void requireSafe(String transcript) throws IOException {
        // Каждая RO-строка должна быть известной и встречаться ровно один раз
        // на namespace; строки rootfs нужны только при запросе проверки корня.
        if (transcript == null || hasBlockMarker(transcript)
                || SHELL_ERROR.matcher(transcript).find()) {
            // A null transcript, any blocked line or any WELT_ERROR line rejects before counting
            // starts.
            throw blocked("Проверка безопасности перезагрузки отклонена");
        }
        // systemCount and rootfsCount are indexed like NAMESPACES, so a duplicate or missing line
        // for one namespace is caught after the loop instead of being ignored.
        int rebootSafe = 0;
        int rootfsRequired = 0;
        // Holds the partition suffix of the first rootfs line; every later rootfs line must carry
        // the same one.
        String rootfsSuffix = null;
        int[] systemCount = new int[NAMESPACES.length];
        int[] rootfsCount = new int[NAMESPACES.length];
        // CRs are stripped and each line is trimmed, so CRLF output and padding do not change
        // matching; lines with other text are skipped.
        for (String rawLine : transcript.replace("\r", "").split("\n")) {
            String line = rawLine.trim();
            if (line.equals("WELT_REBOOT_SAFE")) {
                rebootSafe++;
            } else if (line.equals(ROOTFS_REQUIRED)) {
                rootfsRequired++;
            } else if (line.startsWith("WELT_SYSTEM_RO")
                    || line.startsWith("WELT_ROOTFS_")) {
                // A line with either prefix must equal an expected string for some namespace, or
                // the method rejects. This also rejects WELT_ROOTFS_ABORTED_BEFORE_WRITE and a
                // rootfs line that names another device.
                boolean known = false;
                for (int index = 0; index < NAMESPACES.length; index++) {
                    String namespace = NAMESPACES[index];
                    String systemLine = "WELT_SYSTEM_RO " + namespace
                            + MOUNT_DETAILS;
                    if (line.equals(systemLine)) {
                        systemCount[index]++;
                        known = true;
                        break;
                    }
                    String rootfsLine = "WELT_ROOTFS_RO " + namespace
                            + MOUNT_DETAILS + ROOTFS_DEVICE_PREFIX;
                    String suffix = null;
                    // Example: WELT_ROOTFS_RO init count=1 fs=ext4 mount=ro super=ro
                    // device=/dev/block/mmcblk0p11 gives suffix 11 and counts for index 1.
                    if (line.equals(rootfsLine + "10")) suffix = "10";
                    else if (line.equals(rootfsLine + "11")) suffix = "11";
                    if (suffix != null) {
                        // Example: p10 reported in current and p11 in init rejects, because every
                        // namespace must see the same root partition.
                        if (rootfsSuffix != null
                                && !rootfsSuffix.equals(suffix)) {
                            throw blocked("Корневые разделы в проверках не совпадают");
                        }
                        rootfsSuffix = suffix;
                        rootfsCount[index]++;
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    throw blocked("Неподтверждённое состояние раздела: "
                            + line);
                }
            }
        }
        // Both zero and several WELT_REBOOT_SAFE lines reject.
        if (rebootSafe != 1) {
            throw blocked("Нет единственного подтверждения WELT_REBOOT_SAFE");
        }
        if (rootfsRequired > 1) {
            throw blocked("Повторное требование проверки корневого раздела");
        }
        for (int index = 0; index < NAMESPACES.length; index++) {
            if (systemCount[index] != 1) {
                throw blocked("Нет единственной RO-проверки /system для "
                        + NAMESPACES[index]);
            }
            // rootfsCount must equal rootfsRequired. With the required line present, each
            // namespace needs exactly one rootfs line; without it, any rootfs line rejects.
            // Example: counts {1,1,0} with the required line present fail at system_server.
            if (rootfsCount[index] != rootfsRequired) {
                throw blocked("Нет единственной RO-проверки корневого раздела для "
                        + NAMESPACES[index]);
            }
        }
    }

    /**
     * Example: it's becomes 'it'"'"'s', where each inner quote closes the string, adds a
     * double-quoted quote and reopens it.
     */
    private static String quote(String value) {
        // Одинарные кавычки POSIX sh; внутренние одинарные кавычки экранируются.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * String.matches needs the whole value to match, so no slash, space or quote can follow the
     * prefix; null or more than 200 characters rejects first.
     */
    private static void validateStage(String stageDir)
            throws IOException {
        if (stageDir == null || stageDir.length() > 200
                || !stageDir.matches("/data/local/tmp/welt-installer-[A-Za-z0-9-]+")) {
            throw blocked("Некорректный stage для проверки перезагрузки");
        }
    }

    /**
     * Uses one stage both to locate the script and as the script's argument.
     */
    public static String probeCommand(String stageDir, String expectedSha256)
            throws IOException {
        return probeCommand(stageDir, stageDir, expectedSha256);
    }

    /**
     * The script is hashed and executed from the first stage, and the second stage is passed as
     * its only argument; both are validated before any text is built.
     */
    public static String probeCommand(String stageDirForHashAndExec,
            String stageDirForStatus, String expectedSha256)
            throws IOException {
        validateStage(stageDirForHashAndExec);
        validateStage(stageDirForStatus);
        // Only lowercase hex is accepted because the shell compares it as a plain string with the
        // sha256sum output.
        if (expectedSha256 == null
                || !expectedSha256.matches("[0-9a-f]{64}")) {
            throw blocked("Нет проверенного SHA-256 сценария проверки перезагрузки");
        }
        // Сценарий запускается только после совпадения его SHA-256 с ожидаемым.
        String stage = stageDirForHashAndExec;
        String verifiedScript = stage + "/scripts/reboot-probe.sh";
        // Subshell steps: the stage, the scripts directory and the script must be real entries,
        // not symlinks. The script is hashed with sha256sum or the busybox one, and only the text
        // before the first space, the digest, is kept. The script is exec'd only if that digest
        // equals the expected value. Any failure prints a blocked line and exits 1.
        String probe = "( welt_probe_fail() {"
                + " printf 'WELT_REBOOT_BLOCKED: %s\\n' \"$1\"; exit 1; };"
                + " [ -d " + quote(stage) + " ] && [ ! -L " + quote(stage) + " ]"
                + " && [ -d " + quote(stage + "/scripts") + " ]"
                + " && [ ! -L " + quote(stage + "/scripts") + " ]"
                + " && [ -f " + quote(verifiedScript) + " ]"
                + " && [ ! -L " + quote(verifiedScript) + " ]"
                + " || welt_probe_fail 'invalid reboot probe path';"
                + " if command -v sha256sum >/dev/null 2>&1; then"
                + " welt_probe_hash=$(sha256sum " + quote(verifiedScript) + ")"
                + " || welt_probe_fail 'reboot probe hash failed';"
                + " elif [ -x /yf/bin/busybox ]; then"
                + " welt_probe_hash=$(/yf/bin/busybox sha256sum " + quote(verifiedScript) + ")"
                + " || welt_probe_fail 'reboot probe hash failed';"
                + " else welt_probe_fail 'native SHA-256 unavailable'; fi;"
                + " [ \"${welt_probe_hash%% *}\" = "
                + quote(expectedSha256) + " ]"
                + " || welt_probe_fail 'reboot probe SHA-256 mismatch';"
                + " exec sh " + quote(verifiedScript) + " " + quote(stageDirForStatus)
                + " )";
        return probe;
    }

    /**
     * The shell rechecks the argument count, the prefix and the suffix characters because the path
     * arrives at run time. It then runs the guard with "$1" as the stage expression instead of a
     * Java-quoted literal.
     */
    public static String probeScript() {
        // Сценарий принимает единственный аргумент — путь stage.
        return "#!/system/bin/sh\n"
                + "[ \"$#\" = 1 ] || { echo "
                + "'WELT_REBOOT_BLOCKED: invalid reboot probe arguments'; exit 1; }\n"
            + "case \"$1\" in /data/local/tmp/welt-installer-*) :;; *) echo "
            + "'WELT_REBOOT_BLOCKED: invalid staging path'; exit 1;; esac\n"
            + "welt_probe_suffix=${1#/data/local/tmp/welt-installer-}\n"
            + "case \"$welt_probe_suffix\" in ''|*[!A-Za-z0-9-]*) echo "
            + "'WELT_REBOOT_BLOCKED: invalid staging token'; exit 1;; esac\n"
            + guardCommand("\"$1\"") + "\n";
    }

    /**
     * Runs the guard inline, with the validated stage embedded as a single-quoted literal.
     */
    public static String shellCommand(String stageDir)
            throws IOException {
        validateStage(stageDir);
        return guardCommand(quote(stageDir));
    }

    /**
     * Everything runs in a subshell, so welt_reboot_fail exits only that subshell, after printing
     * a blocked line. Order: uid 0, an awk source, a non-symlink stage, no reboot.blocked. When
     * rootfs.reboot-check is present, it echoes the required line, finds the single / mount device
     * in mountinfo, maps 179:10 or 179:11 to a block, and compares that with sysfs and any saved
     * identity file. Next it finds one system_server pid in ps. It then checks each namespace's
     * mountinfo, rejecting mounts over the two init .rc files at root. Finally it rechecks the
     * marker and echoes WELT_REBOOT_SAFE last.
     */
    private static String guardCommand(String quotedStageExpression) {
        // Проверяет, что /system (и при наличии маркера — корень) смонтированы
        // только для чтения в namespace current, init и system_server.
        return "(\n"
                + "welt_reboot_fail() { echo \"WELT_REBOOT_BLOCKED: $*\"; exit 1; }\n"
                + "[ \"$(id -u)\" = 0 ] || welt_reboot_fail 'root ADB required'\n"
                + "if command -v awk >/dev/null 2>&1; then welt_awk() { awk \"$@\"; };"
                + " elif [ -x /yf/bin/busybox ]; then welt_awk() { /yf/bin/busybox awk \"$@\"; };"
                + " else welt_reboot_fail 'awk unavailable'; fi\n"
                + "welt_stage=" + quotedStageExpression + "\n"
                + "[ -d \"$welt_stage\" ] && [ ! -L \"$welt_stage\" ]"
                + " || welt_reboot_fail 'staging directory unavailable'\n"
                + "welt_marker=\"$welt_stage/reboot.blocked\"\n"
                + "[ ! -e \"$welt_marker\" ] && [ ! -L \"$welt_marker\" ]"
                + " || welt_reboot_fail \"persistent marker: $welt_marker\"\n"
                + "welt_root_device=''\n"
                + "welt_root_block=''\n"
                // Корень проверяется, только если в stage есть маркер rootfs.reboot-check.
                + "if [ -e \"$welt_stage/rootfs.reboot-check\" ]"
                + " || [ -L \"$welt_stage/rootfs.reboot-check\" ]; then\n"
                + "  echo " + ROOTFS_REQUIRED + "\n"
                + "  welt_root_device=$(welt_awk '$5==\"/\" {n++;"
                + " if($4!=\"/\")bad=1; dev=$3} END"
                + " {if(n!=1 || bad || (dev!=\"179:10\" && dev!=\"179:11\"))exit 1;"
                + " print dev}' /proc/self/mountinfo)"
                + " || welt_reboot_fail 'cannot identify the root filesystem device'\n"
                + "  case \"$welt_root_device\" in\n"
                + "    179:10) welt_root_partition=rootfs; welt_root_block=mmcblk0p10;;\n"
                + "    179:11) welt_root_partition=rootfsb; welt_root_block=mmcblk0p11;;\n"
                + "    *) welt_reboot_fail 'unexpected root filesystem device';;\n"
                + "  esac\n"
                + "  welt_root_sysfs=$(cat \"/sys/class/block/$welt_root_block/dev\")"
                + " || welt_reboot_fail 'cannot read active root block identity'\n"
                + "  [ \"$welt_root_sysfs\" = \"$welt_root_device\" ]"
                + " || welt_reboot_fail 'active root block identity mismatch'\n"
                + "  welt_root_identity=\"$welt_root_partition $welt_root_block $welt_root_device\"\n"
                + "  welt_root_recorded=0\n"
                + "  for welt_identity_file in \"$welt_stage/adb-rootfs.identity\" \"$welt_stage/backups/adb-autostart.rootfs.identity\"; do\n"
                + "    if [ -e \"$welt_identity_file\" ] || [ -L \"$welt_identity_file\" ]; then\n"
                + "      [ -f \"$welt_identity_file\" ] && [ ! -L \"$welt_identity_file\" ]"
                + " || welt_reboot_fail 'invalid saved root identity'\n"
                + "      [ \"$(cat \"$welt_identity_file\")\" = \"$welt_root_identity\" ]"
                + " || welt_reboot_fail 'active root partition changed since backup'\n"
                + "      welt_root_recorded=1\n"
                + "    fi\n"
                + "  done\n"
                // Без сохранённой идентичности допускается только mmcblk0p10.
                + "  [ \"$welt_root_recorded\" = 1 ] || [ \"$welt_root_device\" = 179:10 ]"
                + " || welt_reboot_fail 'legacy session has no rootfsb identity'\n"
                + "fi\n"
                + "welt_ps=$(ps) || welt_reboot_fail 'ps failed'\n"
                + "welt_spid=$(printf '%s\\n' \"$welt_ps\" | welt_awk '$NF == \"system_server\""
                + " {n++; p=$2} END {if(n!=1 || p !~ /^[0-9]+$/)exit 1; print p}')"
                + " || welt_reboot_fail 'unique system_server unavailable'\n"
            + "welt_mount_ro() {\n"
            + "[ -r \"$2\" ] || welt_reboot_fail \"mountinfo unavailable: $2\"\n"
            + "welt_awk -v ns=\"$1\" -v target=\"$3\" -v dev=\"$welt_root_device\""
            + " -v block=\"$welt_root_block\" -v partition=\"${welt_root_partition:-}\" '\n"
            + "  target == \"/\" && ($5 == \"/init.j6headunitboard.rc\""
            + " || $5 == \"/init.welt-adb.rc\") {bad=1}\n"
            + "  $5 == target {\n"
            + "    n++; if($4!=\"/\")bad=1\n"
            + "    if(target == \"/\" && $3 != dev) bad=1\n"
            + "    split($6,a,\",\"); for(i in a){if(a[i]==\"ro\")mr++; if(a[i]==\"rw\")bad=1}\n"
            + "    for(i=7;i<=NF;i++)if($i==\"-\"){\n"
            + "      sep++; if($(i+1)!=\"ext4\")bad=1\n"
            + "      if(target == \"/\" && $(i+2)!=\"/dev/root\" && $(i+2)!=(\"/dev/block/\" block)"
            + " && $(i+2)!=(\"/dev/\" block) && $(i+2)!=(\"/dev/block/by-name/\" partition))bad=1\n"
            + "      split($(i+3),b,\",\"); for(j in b){if(b[j]==\"ro\")sr++; if(b[j]==\"rw\")bad=1}\n"
            + "    }\n"
            + "  }\n"
            + "  END {\n"
            + "    if(n!=1 || sep!=1 || mr!=1 || sr!=1 || bad) exit 1\n"
            + "    if(target == \"/\") print \"WELT_ROOTFS_RO \" ns \" count=1"
            + " fs=ext4 mount=ro super=ro device=/dev/block/\" block\n"
            + "    else print \"WELT_SYSTEM_RO \" ns \" count=1"
            + " fs=ext4 mount=ro super=ro\"\n"
            + "  }\n"
            + "' \"$2\" || welt_reboot_fail \"unsafe $3: $1\"\n"
            + "}\n"
            + "welt_check_namespace() {\n"
            + "  welt_mount_ro \"$1\" \"$2\" /system\n"
            + "  if [ -n \"$welt_root_device\" ]; then welt_mount_ro \"$1\" \"$2\" /; fi\n"
            + "}\n"
                + "welt_check_namespace current /proc/self/mountinfo\n"
                + "welt_check_namespace init /proc/1/mountinfo\n"
                + "welt_check_namespace system_server \"/proc/$welt_spid/mountinfo\"\n"
                + "[ ! -e \"$welt_marker\" ] && [ ! -L \"$welt_marker\" ]"
                + " || welt_reboot_fail \"persistent marker: $welt_marker\"\n"
                + "echo WELT_REBOOT_SAFE\n"
                + ")";
    }
}
