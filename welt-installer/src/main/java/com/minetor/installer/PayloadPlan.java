/*
 * Splits a list of downloadable resources into bootstrap items that always go and payload items
 * chosen by the user's option ids. The constructor fills both lists once, keeping input order.
 * payloadsFor then narrows the payloads to a single microphone variant for a given board and
 * firmware, while all returns every resource whatever the board.
 */
package com.minetor.installer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PayloadPlan {
    public static final class Resource {
        public final String id;
        public final String file;
        public final String sha256;
        public final long bytes;

        public Resource(String id, String file, String sha256, long bytes) {
            this.id = id;
            this.file = file;
            this.sha256 = sha256;
            this.bytes = bytes;
        }

        /**
         * Maps resource ids to the option that selects them: both microphone variants answer to
         * "mic-gain", and the recovery resource answers to "whitelist".
         */
        String optionId() {
            if ("mic-gain-wbs".equals(id)) return "mic-gain";
            if ("whitelist-recovery".equals(id)) return "whitelist";
            return id;
        }
    }

    public final List<Resource> bootstrap = new ArrayList<>();
    public final List<Resource> payloads = new ArrayList<>();
    private final boolean microphoneSelected;

    public PayloadPlan(List<Resource> resources, Set<String> selected) {
        microphoneSelected = selected.contains("mic-gain");
        for (Resource resource : resources) {
            // The helper and anything under scripts/ go to bootstrap whatever is selected, and
            // never to payloads.
            if (resource.id.equals("helper") || resource.file.startsWith("scripts/")) {
                bootstrap.add(resource);
            } else if ((selected.contains(resource.id) && (isApk(resource.id) || resource.id.equals("carservice")))
                    || (microphoneSelected && "mic-gain".equals(resource.optionId()))
                    || (selected.contains("whitelist") && "whitelist-recovery".equals(resource.id))
                    || (selected.contains("adb-autostart") && (resource.id.equals("adb-init-board")
                            || resource.id.equals("adb-init-rule")))
                    || (resource.id.equals("ntp-probe") && selected.contains("time"))) {
                // A payload is kept if its id is a selected APK or carservice, or if it is one of
                // the following under its option: either microphone variant under mic-gain,
                // whitelist-recovery under whitelist, the two adb-init resources under
                // adb-autostart, or ntp-probe under time.
                payloads.add(resource);
            }
        }
    }

    static boolean isApk(String id) {
        return APK_IDS.contains(id);
    }

    static boolean requiresApkPermission(String id) {
        return isApk(id) || "my-apps".equals(id);
    }

    // Широкополосный микрофон выбирается только для известных пар прошивки и платы.
    static boolean usesWidebandMicrophone(String board, String fingerprint) {
        return (MIC_WIDEBAND_FINGERPRINT_29.equals(fingerprint) && "CQ1301".equals(board))
                || (MIC_WIDEBAND_FINGERPRINT_66.equals(fingerprint)
                && ("CQ1301".equals(board) || "CQ1301-AA".equals(board)));
    }

    List<Resource> payloadsFor(String board, String fingerprint) {
        // Without the microphone option the payloads list itself is returned, not a copy.
        if (!microphoneSelected) return payloads;
        // For example board CQ1301-AA with MIC_WIDEBAND_FINGERPRINT_29 is not wideband, so
        // "mic-gain" is kept and "mic-gain-wbs" dropped; with MIC_WIDEBAND_FINGERPRINT_66 the
        // choice flips.
        String desired = usesWidebandMicrophone(board, fingerprint) ? MIC_GAIN_WBS : MIC_GAIN;
        List<Resource> selected = new ArrayList<>();
        int microphones = 0;
        for (Resource resource : payloads) {
            if (MIC_GAIN.equals(resource.optionId())) {
                if (!desired.equals(resource.id)) continue;
                microphones++;
            }
            selected.add(resource);
        }
        // Zero or several resources with the wanted microphone id both throw, so the result holds
        // exactly one.
        if (microphones != 1) throw new IllegalStateException(
                "Нет единственного ресурса микрофона Bluetooth для этой прошивки");
        return selected;
    }

    public List<Resource> all() {
        // Unlike payloadsFor this keeps both microphone variants; the result is a new list,
        // bootstrap first.
        List<Resource> result = new ArrayList<>(bootstrap);
        result.addAll(payloads);
        return result;
    }

    public static Set<String> noUploads(String log) {
        Set<String> result = new HashSet<>();
        for (String line : log.replace("\r", "").split("\n")) {
            // The prefix is 15 characters long, so "WELT_NO_UPLOAD= launcher" yields "launcher"
            // after trim; log must not be null.
            if (line.startsWith("WELT_NO_UPLOAD=")) result.add(line.substring(15).trim());
        }
        return result;
    }

    private static final Set<String> APK_IDS = new HashSet<>(Arrays.asList(
            "launcher", "systemui", "vehicle", "dvr", "settings", "assistant",
            "radio", "open-headunit"));

    private static final String MIC_GAIN = "mic-gain";
    private static final String MIC_GAIN_WBS = "mic-gain-wbs";
    private static final String WHITELIST = "whitelist";
    private static final String WHITELIST_RECOVERY = "whitelist-recovery";
    private static final String MIC_WIDEBAND_FINGERPRINT_29 =
            "HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/29:user/dev-keys";
    private static final String MIC_WIDEBAND_FINGERPRINT_66 =
            "HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/66:user/dev-keys";
}
