/*
 * The entry point of WeltInstallerHelper.jar on the head unit. command dispatches on its first
 * argument and returns the exit status that main hands to System.exit: hash prints the file's
 * SHA-256 as sha256sum does, verify-restore succeeds only for the expected hash, space prints the
 * WeltPayloadSpace budget of an APK, and sntp-offset decodes an SNTP result file.
 */
import java.io.File;

public final class WeltInstallerHelper {
    static final int USAGE = 2;
    static final int FAILED = 1;

    private WeltInstallerHelper() {}

    public static int command(String[] arguments) {
        String name = arguments.length > 0 ? arguments[0] : "";
        try {
            if (name.equals("hash") && arguments.length == 2) {
                System.out.println(WeltApkArchive.hash(new File(arguments[1])) + "  " + arguments[1]);
                return 0;
            }
            if (name.equals("verify-restore") && arguments.length == 3) {
                return WeltApkArchive.hash(new File(arguments[1])).equalsIgnoreCase(arguments[2]) ? 0 : FAILED;
            }
            if (name.equals("space") && arguments.length == 2) {
                WeltPayloadSpace.Budget budget = WeltPayloadSpace.inspect(arguments[1]);
                System.out.println("apkExpandedBytes=" + budget.apkExpandedBytes);
                System.out.println("runtimeExtractedBytes=" + budget.runtimeExtractedBytes);
                System.out.println("runtimeTemporaryBytes=" + budget.runtimeTemporaryBytes);
                System.out.println("runtimeReserveBytes=" + budget.runtimeReserveBytes);
                System.out.println("installExpandedBytes=" + budget.installExpandedBytes());
                return 0;
            }
            if (name.equals("sntp-offset") && arguments.length == 2) {
                return WeltSntpResult.emitOffset(arguments[1], System.out, System.err);
            }
        } catch (Exception error) {
            System.err.println("WELT_HELPER_FAILED command=" + name + " error=" + error.getMessage());
            return FAILED;
        }
        System.err.println("usage: WeltInstallerHelper hash <file> | verify-restore <file> <sha256>"
                + " | space <apk> | sntp-offset <file>");
        return USAGE;
    }

    public static void main(String[] arguments) {
        System.exit(command(arguments));
    }
}
