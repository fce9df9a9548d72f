/*
 * Static checks before restoring from a backup: the metadata hash format, the free space needed,
 * the device identity and the type of an existing remote stage. Each check fails with IOException
 * or false.
 */
package com.minetor.installer;

import java.io.IOException;

/** Проверки рисков резервной копии перед установкой. */
public final class RecoveryPolicy {
    private RecoveryPolicy() {}

    /**
     * Both hashes must be 64 hex digits in either case; a missing file gives false.
     */
    public static boolean readyMetadata(boolean exists, String sourceHash,
            String metadataHash) {
        return exists && sourceHash != null && metadataHash != null
                && sourceHash.matches("[a-fA-F0-9]{64}")
                && metadataHash.matches("[a-fA-F0-9]{64}");
    }

    // Два размера источника, больший из двух размеров и 16 МиБ запаса.
    public static long requiredData(long sourceBytes, long backupArtifacts)
            throws IOException {
        final long stageReserve = 16L * 1024L * 1024L;
        if (sourceBytes < 512L || backupArtifacts < 0L) {
            throw new IOException("Invalid recovery size");
        }
        long promotionReserve = Math.max(sourceBytes, backupArtifacts);
        // This is 2·source + reserve + 16 MiB ≤ Long.MAX_VALUE rearranged, so the sum never
        // overflows. Example: a 100 MiB source with 150 MiB of artifacts needs 200 + 150 + 16 =
        // 366 MiB.
        if (sourceBytes > (Long.MAX_VALUE - promotionReserve - stageReserve) / 2L) {
            throw new IOException("Recovery size overflow");
        }
        return sourceBytes * 2L + promotionReserve + stageReserve;
    }

    // Пустые значения из копии не считаются совпадением.
    public static void identity(String sourceGu, String sourceFingerprint,
            String currentGu, String currentFingerprint)
            throws IOException {
        if (sourceGu == null || sourceGu.isEmpty() || sourceFingerprint == null
                || sourceFingerprint.isEmpty()) {
            throw new IOException(
                    "В копии отсутствуют проверяемые ID ГУ и fingerprint; "
                            + "автоматический возврат запрещён");
        }
        // A null current value fails equals and rejects.
        if (!sourceGu.equals(currentGu)
                || !sourceFingerprint.equals(currentFingerprint)) {
            throw new IOException(
                    "Резервная копия принадлежит другой ГУ или прошивке; "
                            + "возврат запрещён");
        }
    }

    /**
     * Any type other than MISSING or EXISTS, null included, throws.
     */
    public static boolean missingStage(String type) throws IOException {
        if ("MISSING".equals(type)) return true;
        if ("EXISTS".equals(type)) return false;
        throw new IOException(
                "Существующая удалённая копия повреждена или имеет неожиданный "
                        + "тип. Автоматическая подмена новой копией запрещена");
    }
}
