/*
 * Stands in for one adbd transport of the head unit: the CNXN/AUTH handshake (RSA keys kept in
 * /data/misc/adb/adb_keys), OPEN/OKAY/WRTE/CLSE streams and the services shell:, sync:, root: and
 * reboot:.
 */
package welt.stub.headunit;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

final class Connection implements Runnable {
    static final int CNXN = word("CNXN"), AUTH = word("AUTH"), OPEN = word("OPEN"), OKAY = word("OKAY"),
            WRTE = word("WRTE"), CLSE = word("CLSE");
    static final int SEND = word("SEND"), RECV = word("RECV"), DATA = word("DATA"), DONE = word("DONE"),
            QUIT = word("QUIT"), FAIL = word("FAIL");
    static final Path KEYS = Paths.get("/data/misc/adb/adb_keys");
    /** The fixed DER prefix of a SHA-1 DigestInfo, followed by the 20-byte token when signed. */
    static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    static final byte[] EOF = new byte[0];

    private final java.net.Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private int nextId = 1;
    private volatile int maxData = 4096;

    Connection(java.net.Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    static int word(String s) { return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24; }

    static byte[] little(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static final class Packet { int command, arg0, arg1; byte[] data; }

    private Packet receive() throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Packet p = new Packet();
        p.command = h.getInt(); p.arg0 = h.getInt(); p.arg1 = h.getInt();
        // The checksum and magic words after the length are never read, so a header whose magic is
        // not the command's complement is accepted here, where real adbd drops it.
        int length = h.getInt();
        if (length < 0 || length > 1_048_576) throw new IOException("bad packet length " + length);
        p.data = new byte[length];
        in.readFully(p.data);
        return p;
    }

    void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        synchronized (out) {
            out.write(little(command, arg0, arg1, data.length, sum, ~command));
            out.write(data);
            out.flush();
        }
    }

    @Override public void run() {
        try {
            handshake();
            for (;;) dispatch(receive());
        } catch (IOException e) {
            // The peer went away or broke the protocol; the transport is dropped.
        } finally {
            drop();
        }
    }

    /** Closes the socket and ends every stream without sending anything. */
    void drop() {
        Adbd.connections.remove(this);
        try { socket.close(); } catch (IOException ignored) {}
        for (Stream s : streams.values()) s.end();
        streams.clear();
    }

    private void handshake() throws IOException {
        Packet p = receive();
        if (p.command != CNXN) throw new IOException("expected CNXN");
        maxData = Math.max(4096, Math.min(65536, p.arg1));
        SecureRandom random = new SecureRandom();
        byte[] token = new byte[20];
        random.nextBytes(token);
        send(AUTH, 1, 0, token);
        for (;;) {
            p = receive();
            if (p.command != AUTH) throw new IOException("expected AUTH");
            if (p.arg0 == 2 && signedByKnownKey(token, p.data)) break;
            if (p.arg0 == 3) { remember(p.data); break; }
            random.nextBytes(token);
            send(AUTH, 1, 0, token);
        }
        // Real adbd fills ro.product.name and ro.product.device from those properties, but this
        // stub builds both from ro.product.board and adds a fixed full_ prefix to the name.
        String banner = "device::ro.product.name=full_" + Adbd.property("ro.product.board")
                + ";ro.product.model=" + Adbd.property("ro.product.model")
                + ";ro.product.device=" + Adbd.property("ro.product.board") + ";\0";
        send(CNXN, 0x01000000, maxData, Adbd.utf8(banner));
    }

    private static boolean signedByKnownKey(byte[] token, byte[] signature) {
        byte[] expected = new byte[SHA1_PREFIX.length + token.length];
        System.arraycopy(SHA1_PREFIX, 0, expected, 0, SHA1_PREFIX.length);
        System.arraycopy(token, 0, expected, SHA1_PREFIX.length, token.length);
        List<String> lines;
        try { lines = Files.readAllLines(KEYS); } catch (IOException e) { return false; }
        for (String line : lines) {
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, parseKey(line));
                if (Arrays.equals(c.doFinal(signature), expected)) return true;
            } catch (Exception wrongKey) {
                // Not this key.
            }
        }
        return false;
    }

    /** Android's RSA key struct: word count, n0inv, modulus, R^2 (little-endian), exponent; base64. */
    static PublicKey parseKey(String line) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(line.trim().split(" ")[0])).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        byte[] modulus = new byte[words * 4];
        b.get(modulus);
        b.position(b.position() + words * 4);
        int exponent = b.getInt();
        for (int i = 0, j = modulus.length - 1; i < j; i++, j--) { byte t = modulus[i]; modulus[i] = modulus[j]; modulus[j] = t; }
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
    }

    /** The user accepts the prompt: the key is appended to adb_keys. */
    private static void remember(byte[] data) throws IOException {
        String line = new String(data, StandardCharsets.UTF_8).replace("\0", "").trim();
        try { parseKey(line); } catch (Exception e) { throw new IOException("bad public key", e); }
        Files.createDirectories(KEYS.getParent());
        Files.writeString(KEYS, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("accepted key " + line.substring(line.lastIndexOf(' ') + 1));
    }

    private void dispatch(Packet p) throws IOException {
        if (p.command == OPEN) { open(p); return; }
        Stream s = streams.get(p.arg1);
        if (s == null || s.remote != p.arg0) return;
        if (p.command == WRTE) {
            // OKAY goes out before the data is handed on, so it always precedes any reply.
            send(OKAY, s.local, s.remote, new byte[0]);
            s.input.add(p.data);
        } else if (p.command == OKAY) {
            s.okay.release();
        } else if (p.command == CLSE) {
            s.close();
        }
    }

    private void open(Packet p) throws IOException {
        String destination = new String(p.data, StandardCharsets.UTF_8).replace("\0", "");
        Stream s = new Stream(nextId++, p.arg0);
        Runnable service;
        if (destination.startsWith("shell:")) service = () -> shell(s, destination.substring(6));
        else if (destination.equals("sync:")) service = () -> sync(s);
        else if (destination.equals("root:")) service = () -> root(s);
        else if (destination.startsWith("reboot:")) service = Adbd::reboot;
        else { send(CLSE, 0, p.arg0, new byte[0]); return; }
        streams.put(s.local, s);
        send(OKAY, s.local, s.remote, new byte[0]);
        new Thread(service, destination.length() > 40 ? destination.substring(0, 40) : destination).start();
    }

    /** One ADB stream: received data queued in input, OKAYs for our WRTEs counted in okay. */
    final class Stream {
        final int local, remote;
        final BlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
        final Semaphore okay = new Semaphore(0);
        volatile boolean closed;
        volatile Process process;
        private byte[] current = new byte[0];
        private int at;

        Stream(int local, int remote) { this.local = local; this.remote = remote; }

        /** Sends data in maxData packets, waiting for the peer's OKAY after each. */
        void write(byte[] data) throws IOException {
            for (int i = 0; i < data.length; ) {
                if (closed) throw new EOFException("stream closed");
                int n = Math.min(maxData, data.length - i);
                send(WRTE, local, remote, Arrays.copyOfRange(data, i, i + n));
                okay.acquireUninterruptibly();
                i += n;
            }
            if (closed) throw new EOFException("stream closed");
        }

        byte[] take() {
            try { return input.take(); } catch (InterruptedException e) { return EOF; }
        }

        /** Exactly n received bytes; EOFException once the stream has ended. */
        byte[] read(int n) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream(n);
            while (o.size() < n) {
                if (at == current.length) {
                    current = take(); at = 0;
                    if (current == EOF) { input.add(EOF); throw new EOFException("stream closed"); }
                }
                int k = Math.min(n - o.size(), current.length - at);
                o.write(current, at, k);
                at += k;
            }
            return o.toByteArray();
        }

        /** Sends CLSE once (also the answer to the peer's CLSE) and ends the stream. */
        void close() {
            synchronized (this) {
                if (closed) return;
                try { send(CLSE, local, remote, new byte[0]); } catch (IOException ignored) {}
                end();
            }
        }

        void end() {
            closed = true;
            streams.remove(local);
            input.add(EOF);
            okay.release();
            Process p = process;
            if (p != null) p.destroyForcibly();
        }
    }

    /**
     * Runs /system/bin/sh -c command (as uid 2000 unless root), feeding received data to stdin
     * and streaming stdout and stderr back; the stream closes once the shell has exited and its
     * output has been forwarded.
     */
    private void shell(Stream s, String command) {
        List<String> argv = new ArrayList<>();
        if (!Adbd.root) argv.addAll(List.of("setpriv", "--reuid=2000", "--regid=2000", "--clear-groups"));
        // With an empty command (plain shell:), sh -c gets an empty script and exits at once,
        // whereas real adbd starts an interactive shell on a pseudo-terminal.
        argv.addAll(List.of("/system/bin/sh", "-c", command));
        ProcessBuilder builder = new ProcessBuilder(argv).redirectErrorStream(true).directory(new File("/"));
        Map<String, String> env = builder.environment();
        env.clear();
        env.put("PATH", "/system/bin:/usr/bin:/bin");
        env.put("HOME", "/data/local/tmp");
        env.put("TMPDIR", "/data/local/tmp");
        env.put("ANDROID_ROOT", "/system");
        env.put("ANDROID_DATA", "/data");
        try {
            Process p = builder.start();
            s.process = p;
            if (s.closed) p.destroyForcibly();
            Thread stdin = new Thread(() -> {
                try (OutputStream o = p.getOutputStream()) {
                    for (byte[] b; (b = s.take()) != EOF; ) { o.write(b); o.flush(); }
                } catch (IOException ignored) {}
            });
            stdin.setDaemon(true);
            stdin.start();
            Thread stdout = new Thread(() -> {
                byte[] buffer = new byte[65536];
                try (InputStream o = p.getInputStream()) {
                    for (int n; (n = o.read(buffer, 0, maxData)) >= 0; ) if (!s.closed) s.write(Arrays.copyOf(buffer, n));
                } catch (IOException ignored) {}
            });
            stdout.start();
            p.waitFor();
            // Once the shell exits, Java hands the reader what is left in the pipe and then EOF,
            // even when background children still hold the pipe open.
            stdout.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        s.close();
    }

    /** SEND, RECV and QUIT requests until QUIT or the stream ends. */
    private void sync(Stream s) {
        try {
            for (;;) {
                ByteBuffer h = ByteBuffer.wrap(s.read(8)).order(ByteOrder.LITTLE_ENDIAN);
                int id = h.getInt(), length = h.getInt();
                if (id == QUIT) break;
                String path = new String(s.read(length), StandardCharsets.UTF_8);
                // Only SEND, RECV and QUIT are served. Any other request, such as the STAT or LIST
                // that real adbd answers, ends the sync stream.
                if (id == SEND) receiveFile(s, path);
                else if (id == RECV) sendFile(s, path);
                else break;
            }
        } catch (IOException e) {
            // The stream ended.
        }
        s.close();
    }

    private static byte[] fail(String message) {
        byte[] text = Adbd.utf8(message);
        byte[] b = Arrays.copyOf(little(FAIL, text.length), 8 + text.length);
        System.arraycopy(text, 0, b, 8, text.length);
        return b;
    }

    /** SEND "path,mode": DATA chunks until DONE(mtime), then OKAY or FAIL with a message. */
    private void receiveFile(Stream s, String spec) throws IOException {
        int comma = spec.lastIndexOf(',');
        Path path = Paths.get(comma < 0 ? spec : spec.substring(0, comma));
        // Type bits are masked off, so a symlink pushed with a link mode is written as a regular
        // file holding the link target, where real adbd creates a symlink.
        int mode = comma < 0 ? 0644 : Integer.decode(spec.substring(comma + 1)) & 0777;
        String error = null;
        OutputStream o = null;
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            o = Files.newOutputStream(path);
        } catch (IOException e) { error = "couldn't create file: " + e.getMessage(); }
        int mtime;
        for (;;) {
            ByteBuffer h = ByteBuffer.wrap(s.read(8)).order(ByteOrder.LITTLE_ENDIAN);
            int id = h.getInt(), length = h.getInt();
            if (id == DONE) { mtime = length; break; }
            if (id != DATA || length < 0 || length > 65536) throw new IOException("bad sync packet");
            byte[] data = s.read(length);
            if (o == null) continue;
            try { o.write(data); } catch (IOException e) { error = "write failed: " + e.getMessage(); o.close(); o = null; }
        }
        if (o != null) {
            try {
                o.close();
                Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
                PosixFilePermission[] all = PosixFilePermission.values();
                for (int bit = 0; bit < 9; bit++) if ((mode & (0400 >> bit)) != 0) permissions.add(all[bit]);
                Files.setPosixFilePermissions(path, permissions);
                Files.setLastModifiedTime(path, FileTime.fromMillis(mtime * 1000L));
                if (!Adbd.root) { Files.setAttribute(path, "unix:uid", 2000); Files.setAttribute(path, "unix:gid", 2000); }
            } catch (IOException e) { error = "finishing file failed: " + e.getMessage(); }
        }
        s.write(error == null ? little(OKAY, 0) : fail(error));
    }

    /** RECV path: DATA blocks of at most 64 KiB, then DONE; FAIL when the file cannot be read. */
    private void sendFile(Stream s, String path) throws IOException {
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) { s.write(fail("No such file or directory")); return; }
        try (InputStream i = Files.newInputStream(file)) {
            byte[] block = new byte[8 + 65536];
            for (int n; (n = i.readNBytes(block, 8, 65536)) > 0; ) {
                System.arraycopy(little(DATA, n), 0, block, 0, 8);
                s.write(Arrays.copyOf(block, 8 + n));
            }
        } catch (IOException e) {
            if (s.closed) throw e;
            s.write(fail(e.getMessage()));
            return;
        }
        s.write(little(DONE, 0));
    }

    /** Like adbd: the answer text, then the stream closes; shells run as uid 0 from now on. */
    private void root(Stream s) {
        boolean already = Adbd.root;
        // Only the flag changes. Real adbd refuses on a production build and restarts, dropping
        // every transport, while here the connection stays open and only boot() clears the flag.
        Adbd.root = true;
        try { s.write(Adbd.utf8(already ? "adbd is already running as root\n" : "restarting adbd as root\n")); }
        catch (IOException ignored) {}
        s.close();
    }
}
