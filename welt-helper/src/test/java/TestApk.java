/*
 * Test helpers shared by the helper tests. build writes a manifest and two assets into a folder,
 * packages them with aapt against the framework resources, and then creates a keystore and signs
 * the APK with jarsigner. signer loads that same keys.p12 and gives the SHA-256 of the signing
 * certificate as lowercase hex, so it must follow build on the same folder. capture swaps
 * System.out and System.err so a command's exit status and output can be compared as strings.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small signed APKs with aapt, keytool and jarsigner, and captures a command's output. */
final class TestApk {
    /**
     * aapt gets this as -I so the android: attributes in the manifest resolve; the tests need the
     * file at this path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // stderr is merged into stdout and read fully before waitFor, so the tool cannot stall on
        // a full pipe. A nonzero exit throws an AssertionError that carries the command line and
        // the tool's output.
        if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + output);
    }

    /** An APK with the given package and shared uid, assets/model.zip and assets/note.txt, signed. */
    static File build(File dir, String packageName, String sharedUid) throws Exception {
        File assets = new File(dir, "assets");
        assets.mkdirs();
        Files.writeString(new File(assets, "note.txt").toPath(), "note");
        try (ZipOutputStream model = new ZipOutputStream(new java.io.FileOutputStream(new File(assets, "model.zip")))) {
            model.putNextEntry(new ZipEntry("weights.bin"));
            // 3000 zero bytes, which the space test expects back as runtimeExtractedBytes.
            model.write(new byte[3000]);
        }
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:sharedUserId=\"" + sharedUid + "\"/>");
        File apk = new File(dir, "test.apk");
        run(dir, "aapt", "package", "-f", "-M", manifest.getPath(), "-A", assets.getPath(), "-I", FRAMEWORK, "-F", apk.getPath());
        // The store file name, password and alias "welt" are fixed here and read again by signer
        // and jarsigner, so all three calls must keep the same values.
        run(dir, "keytool", "-genkeypair", "-keystore", "keys.p12", "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "welt", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Welt", "-validity", "3650");
        run(dir, "jarsigner", "-keystore", "keys.p12", "-storepass", "secret", "-digestalg", "SHA-256", apk.getPath(), "welt");
        return apk;
    }

    static String signer(File dir) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(dir, "keys.p12"))) {
            store.load(input, "secret".toCharArray());
        }
        // SHA-256 of the DER-encoded certificate, the form the archive test passes to
        // WeltApkArchive.command as the expected signer.
        return hex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate("welt").getEncoded()));
    }

    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) output.append(String.format("%02x", value & 0xff));
        return output.toString();
    }

    interface Command { int run() throws Exception; }

    /** Runs command with stdout and stderr captured; returns {status, stdout, stderr}. */
    static String[] capture(Command command) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(stdout, true, "UTF-8"));
        System.setErr(new PrintStream(stderr, true, "UTF-8"));
        try {
            int status = command.run();
            // Both buffers are read only after run returns. If run throws, the exception
            // propagates with no output returned, but finally still puts the original streams
            // back.
            return new String[] {Integer.toString(status), stdout.toString("UTF-8"), stderr.toString("UTF-8")};
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
