/*
 * Implements a client for the ADB wire protocol over TCP. connect runs the CNXN/AUTH handshake
 * with an RSA key pair kept in keyDir. After that, Channel objects open streams on the one shared
 * socket for shell commands, reboot, root and sync file transfers. Every packet goes through send
 * and receive, and receive reads through exact, which enforces the absolute receiveDeadline;
 * methods that need a tighter bound narrow the deadline and socket timeout, then restore both in
 * finally. A Channel opens only after a successful connect, and any transfer failure closes the
 * transport.
 */
package com.minetor.installer;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Public methods are synchronized on the instance, so shell calls, transfers and close never
 * interleave packets on the socket. Channel is an inner class and uses the same socket, streams,
 * maxData and receiveDeadline.
 */
public final class AdbClient implements Closeable {
    /**
     * Cap on the bootstrap output that ready buffers before the readiness marker; the packet that
     * would cross it is cut, and the result is reported as startup-too-large.
     */
    private static final int STARTUP_LIMIT = 8192;
    /**
     * Milliseconds allowed for the QUIT exchange and for the peer's CLSE when a sync stream is
     * closed, always clamped to any sooner outer deadline.
     */
    private static final int SYNC_CLOSE_TIMEOUT = 2_000;

    /**
     * Private, so only the three ShellStartup exception classes below can carry it.
     */
    private interface BeforeBodyFailure {}

    /**
     * A throwable implementing this anywhere in the first 32 links of a cause chain makes
     * isStartupBeforeBody return false, even when a BeforeBodyFailure is also in the chain.
     */
    public interface NonReplayableFailure {}

    /**
     * Receives the SYNC CONFIRMED, SYNC FAILED and SYNC CLEANUP WARNING lines; failure is null for
     * confirmed transfers.
     */
    public interface TransferDiagnostic {
        void event(String message, Throwable failure);
    }

    /**
     * Called with the startupSummary text only on the bootstrap path, after the readiness marker
     * was seen and before the command is written.
     */
    public interface ShellDiagnostic {
        void prepared(String summary);
    }

    /**
     * Receives the running total of file bytes, after each DATA chunk is written in push or each
     * DATA block is stored in pull.
     */
    public interface Progress { void update(long transferred); }

    /**
     * Each constant packs four ASCII letters little-endian, so writing it with little puts the
     * letters back in order on the wire.
     */
    static final int CNXN = word("CNXN"), AUTH = word("AUTH"), OPEN = word("OPEN"), OKAY = word("OKAY"), WRTE = word("WRTE"), CLSE = word("CLSE");
    private final File keyDir;
    /**
     * Loaded once by loadKeys and kept across reconnects.
     */
    private KeyPair keys;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Local stream ids only increase for the life of this object; a Channel takes the next one
     * when constructed, even if its OPEN then fails.
     */
    private int nextId = 1;
    /**
     * Largest payload send accepts. It starts at 4096 for the handshake, is then set from the
     * peer's CNXN to at most 65536, and Channel.write splits data by it.
     */
    private int maxData = 4096;
    private ShellDiagnostic diagnostic;
    private TransferDiagnostic transferDiagnostic;
    /**
     * Set by finishSync when a confirmed transfer failed during cleanup; only a completed
     * handshake in connect clears it.
     */
    private boolean syncReconnectRequired;
    /**
     * Absolute System.nanoTime deadline for every read in exact; 0 means none, and reads then wait
     * only for the socket timeout.
     */
    private long receiveDeadline;

    public AdbClient(File keyDir) { this.keyDir = keyDir; }

    public synchronized void setShellDiagnostic(ShellDiagnostic diagnostic) {
        this.diagnostic = diagnostic;
    }

    public synchronized void setTransferDiagnostic(TransferDiagnostic diagnostic) {
        transferDiagnostic = diagnostic;
    }

    public synchronized boolean needsVerifiedReconnect() {
        return syncReconnectRequired;
    }

    public synchronized boolean isTransportOpen() { return socket != null && !socket.isClosed(); }

    /**
     * The field is read once, so the null check and the call use the same observer. Exceptions
     * from the observer are dropped, so logging never changes a transfer's outcome.
     */
    private void transferEvent(String event, Throwable failure) {
        TransferDiagnostic observer = transferDiagnostic;
        if (observer != null) {
            try { observer.event(event, failure); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Example: "OKAY" puts 'O' in the low byte and 'Y' in the high byte; sent little-endian, the
     * bytes read O, K, A, Y again.
     */
    public static int word(String s) { return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24; }
    private static byte[] utf8(String s) throws IOException { return s.getBytes("UTF-8"); }
    /**
     * Writes each int as four little-endian bytes in argument order: six ints give a 24-byte ADB
     * header, two give an 8-byte sync header.
     */
    private static byte[] little(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN); for (int v : values) b.putInt(v); return b.array();
    }
    /**
     * Reads the whole file into memory; it is used only for the key files.
     */
    private static byte[] readAll(File f) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); try (InputStream i = new FileInputStream(f)) { byte[] b = new byte[8192]; for (int r; (r = i.read(b)) != -1; ) o.write(b, 0, r); } return o.toByteArray();
    }

    /**
     * Reuses the key pair from adbkey.pk8 and adbkey.pub.der when both files exist. Otherwise it
     * generates a 2048-bit pair and writes both files, replacing any single file left over, so the
     * key stays stable across runs once written.
     */
    private void loadKeys() throws Exception {
        if (keys != null) return;
        if (!keyDir.isDirectory() && !keyDir.mkdirs()) throw new IOException("Не создать каталог ADB ключа");
        File priv = new File(keyDir, "adbkey.pk8"), pub = new File(keyDir, "adbkey.pub.der");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The files hold PKCS#8 and X.509 encodings, the same formats getEncoded produces when
        // they are written below.
        if (priv.isFile() && pub.isFile()) {
            keys = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(readAll(pub))), factory.generatePrivate(new PKCS8EncodedKeySpec(readAll(priv)))); return;
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); keys = g.generateKeyPair();
        try (FileOutputStream o = new FileOutputStream(priv)) { o.write(keys.getPrivate().getEncoded()); }
        try (FileOutputStream o = new FileOutputStream(pub)) { o.write(keys.getPublic().getEncoded()); }
    }

    /**
     * Signs the 20-byte AUTH token. A fixed 15-byte prefix is put before the token, giving 35
     * bytes, which are encrypted with the private key under PKCS#1 padding. With the 2048-bit key
     * the result is 256 bytes, well inside the 4096-byte handshake limit in send.
     */
    private byte[] sign(byte[] token) throws Exception {
        if (token.length != 20) throw new IOException("Неожиданный ADB AUTH token");
        byte[] prefix = {0x30,0x21,0x30,0x09,0x06,0x05,0x2b,0x0e,0x03,0x02,0x1a,0x05,0x00,0x04,0x14};
        byte[] digest = new byte[prefix.length + token.length]; System.arraycopy(prefix, 0, digest, 0, prefix.length); System.arraycopy(token, 0, digest, prefix.length, token.length);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding"); c.init(Cipher.ENCRYPT_MODE, keys.getPrivate()); return c.doFinal(digest);
    }

    /**
     * Emits the low `bytes` bytes of value, least significant first; byteValue keeps only the low
     * eight bits of each shift. Example: value 0x0102 with bytes 3 gives 02 01 00.
     */
    private static void putLE(ByteBuffer b, BigInteger value, int bytes) {
        for (int i = 0; i < bytes; i++) b.put(value.shiftRight(i * 8).byteValue());
    }

    /**
     * Builds a 524-byte little-endian block (4 + 4 + 256 + 256 + 4) with these fields: the modulus
     * length in 32-bit words (64 for 256 bytes), n0, the modulus, R squared mod n with R = 2^4096,
     * and the public exponent. It is sent Base64 without line breaks, followed by a space, a name
     * and a terminating NUL.
     */
    private byte[] publicKey() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic(); BigInteger n = pub.getModulus(), r32 = BigInteger.ONE.shiftLeft(32);
        // n0 is minus the inverse of the modulus modulo 2^32; the inverse exists because an RSA
        // modulus is odd. Example: if n mod 2^32 were 3, the inverse is 0xAAAAAAAB and n0 is
        // 0x55555555.
        int n0 = n.mod(r32).modInverse(r32).negate().mod(r32).intValue();
        ByteBuffer b = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN); b.putInt(64); b.putInt(n0); putLE(b, n, 256); putLE(b, BigInteger.ONE.shiftLeft(4096).mod(n), 256); b.putInt(pub.getPublicExponent().intValue());
        return utf8(Base64.encodeToString(b.array(), Base64.NO_WRAP) + " welt@android\0");
    }

    public synchronized void connect(String host) throws Exception { connect(host, 5555); }
    synchronized void connect(String host, int port) throws Exception { connect(host, port, 45_000); }
    /**
     * Any old transport is closed, CNXN is sent advertising 4096-byte packets, then replies are
     * read in a loop. The first AUTH token gets a signature (type 2) and the second the public key
     * (type 3); a third request ends the attempt, and a CNXN reply ends it successfully. The TCP
     * connect waits at most 4 s, the whole handshake at most timeoutMillis.
     */
    synchronized void connect(String host, int port, int timeoutMillis) throws Exception {
        close(); loadKeys();
        // The handshake deadline is restored in finally so it does not bound later calls.
        long savedDeadline = receiveDeadline;
        receiveDeadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        try {
            (socket = new Socket()).connect(new InetSocketAddress(host, port), Math.min(4_000, timeoutMillis)); socket.setSoTimeout(timeoutMillis);
            socket.setTcpNoDelay(true); in = socket.getInputStream(); out = socket.getOutputStream();
            send(CNXN, 0x01000000, 4096, utf8("host::welt-installer\0"));
            for (int auth = 0; ; ) {
                Packet p = receive();
                // A peer offering less than 4096 is refused, and a larger offer is capped at
                // 65536. After the handshake the per-read socket timeout becomes 240 s, and any
                // pending reconnect requirement is cleared.
                if (p.command == CNXN) { if (p.arg1 < 4096) throw new IOException("Несовместимый размер пакета ADB"); maxData = Math.min(65536, p.arg1); socket.setSoTimeout(240_000); syncReconnectRequired = false; return; }
                if (p.command != AUTH || p.arg0 != 1) throw new IOException("На порту 5555 нет совместимого ADB");
                // auth counts AUTH requests: 0 sends the signature, 1 sends the public key, and a
                // third request fails because neither was accepted.
                if (auth == 0) send(AUTH, 2, 0, sign(p.data)); else if (auth == 1) send(AUTH, 3, 0, publicKey()); else throw new IOException("ADB авторизация не подтверждена на ГУ");
                auth++;
            }
        } finally {
            receiveDeadline = savedDeadline;
        }
    }

    /**
     * The header fields are command, arg0, arg1, payload length, the unsigned sum of payload
     * bytes, and ~command as magic; receive checks the same fields. OPEN is limited to 4096 bytes
     * on its own, so service names stay under that cap even after maxData grows.
     */
    private void send(int command, int a0, int a1, byte[] data) throws IOException {
        if (command == OPEN && data.length > 4096) throw new IOException("Слишком длинный ADB OPEN");
        if (data.length > maxData) throw new IOException("Превышен согласованный размер пакета ADB");
        // Example: payload {0x01, 0xFF} gives sum 256, since each byte is masked to 0..255 before
        // adding.
        int sum = 0; for (byte b : data) sum += b & 0xff;
        out.write(little(command, a0, a1, data.length, sum, ~command)); out.write(data); out.flush();
    }
    /**
     * Fills exactly len bytes, looping over partial reads. With a deadline set, the socket timeout
     * is reset before every read to the time left, rounded up to whole milliseconds and at least
     * 1: 1.5 ms left gives 2 ms. When no time is left a SocketTimeoutException is thrown, while
     * end of stream gives EOFException, so callers can tell the two apart.
     */
    private byte[] exact(int len) throws IOException { byte[] b = new byte[len]; for (int at = 0; at < len; ) {
        long deadline = receiveDeadline;
        if (deadline != 0L) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) throw new SocketTimeoutException("Не получено подтверждение команды ADB за отведённое время");
            // Each read waits at most for the time left until the deadline.
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(1L, (remaining + 999_999L) / 1_000_000L)));
        }
        int r = in.read(b, at, len - at); if (r < 0) throw new EOFException("ADB соединение закрыто"); at += r; } return b; }
    /**
     * Reads the 24-byte header, then the payload. The magic must equal ~command, the length must
     * be between 0 and 1 MiB, and the recomputed byte sum must match; any mismatch throws
     * IOException.
     */
    private Packet receive() throws IOException { ByteBuffer h = ByteBuffer.wrap(exact(24)).order(ByteOrder.LITTLE_ENDIAN); Packet p = new Packet(); p.command = h.getInt(); p.arg0 = h.getInt(); p.arg1 = h.getInt(); int len = h.getInt(), sum = h.getInt(), magic = h.getInt();
        if (magic != ~p.command || len < 0 || len > 1_048_576) throw new IOException("Повреждённый ADB packet"); p.data = exact(len); int s=0; for(byte b:p.data) s+=b&255; if(s!=sum)throw new IOException("ADB checksum mismatch"); return p; }

    /**
     * Turns captured bootstrap output into four fixed lines. Only lines matching the exact formats
     * printed by shellBootstrap replace the unknown defaults, and a later match overrides an
     * earlier one, so other output cannot inject values. The stderr class comes from substring
     * checks taken in order.
     */
    private static String startupSummary(String closeReason, byte[] captured, boolean truncated) throws IOException {
        String text = new String(captured, "UTF-8").replace("\r", "");
        String prep = "WELT_SHELL_PREP pty=unknown stty=unknown yf_stty=unknown yf_busybox=unknown vendor_busybox=unknown",
                stty = "WELT_SHELL_STTY status=unknown", exec = "WELT_SHELL_STTY_EXEC executable=unknown";
        for (String line : text.split("\n")) {
            if (line.matches("WELT_SHELL_PREP pty=[01] stty=(missing|unlisted|/sbin/stty|/vendor/bin/stty|/system/sbin/stty|/system/bin/stty|/system/xbin/stty|/yf/bin/stty) yf_stty=[01] yf_busybox=[01] vendor_busybox=[01]")) prep = line;
            else if (line.matches("WELT_SHELL_STTY_EXEC executable=(stty|/yf/bin/stty|missing|skipped)")) exec = line;
            else if (line.equals("WELT_SHELL_STTY status=skipped")
                    || (line.matches("WELT_SHELL_STTY status=[0-9]{1,3}")
                        && Integer.parseInt(line.substring(line.lastIndexOf('=') + 1)) <= 255)) stty = line;
        }
        // The order decides overlaps: output containing both "stty: not found" and "Permission
        // denied" is classed as stty-not-found.
        String failure = text.contains("stty: not found") || text.contains("stty: command not found") ? "stty-not-found"
                : text.contains("stty") && text.contains("Permission denied") ? "stty-permission-denied"
                : text.contains("stty") && (text.contains("Inappropriate ioctl for device") || text.contains("not a tty"))
                ? "stty-not-a-tty" : "unclassified";
        return "WELT_SHELL_STARTUP stage=prepare body=not-sent close=" + closeReason
                + " bytes=" + captured.length + " truncated=" + (truncated ? 1 : 0)
                + " stderr=" + failure + "\n" + prep + "\n" + exec + "\n" + stty;
    }

    /**
     * The first pass looks only for NonReplayableFailure, so it wins wherever either marker
     * appears in the chain; the depth limit also ends a cause chain that loops.
     */
    public static boolean isStartupBeforeBody(Throwable failure) {
        // Cause chains are followed at most 32 levels deep.
        Throwable cause = failure;
        for (int depth = 0; cause != null && depth < 32; depth++, cause = cause.getCause()) {
            if (cause instanceof NonReplayableFailure) return false;
        }
        cause = failure;
        for (int depth = 0; cause != null && depth < 32; depth++, cause = cause.getCause()) {
            if (cause instanceof BeforeBodyFailure) return true;
        }
        return false;
    }

    /**
     * Hex-escapes the first 64 UTF-8 bytes of the unexpected text. Example: "ok\n" gives bytes=3
     * shown=3 truncated=0 escaped=\x6f\x6b\x0a.
     */
    private static String escapedTrailing(String stdout) throws IOException {
        byte[] bytes = stdout.getBytes("UTF-8");
        int shown = Math.min(64, bytes.length);
        StringBuilder hex = new StringBuilder();
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < shown; i++) {
            int value = bytes[i] & 255;
            hex.append("\\x").append(digits[value >>> 4]).append(digits[value & 15]);
        }
        return "\nWELT_SHELL_TRAILING bytes=" + bytes.length + " shown=" + shown
                + " truncated=" + (bytes.length > shown ? 1 : 0) + " escaped=" + hex;
    }

    private static IOException startupFailure(String reason, byte[] captured, boolean stdoutTooLong, int mode) throws IOException {
        return startupFailure(reason, captured, stdoutTooLong, mode, null);
    }

    // mode: 0 protocol error, 1 EOF, 2 timeout.
    private static IOException startupFailure(String reason, byte[] captured, boolean stdoutTooLong, int mode, String trailing)
            throws IOException {
        // Every startup failure message states that the command body was not sent, then adds the
        // summary and, when given, the escaped trailing text.
        String message = "Shell не подтвердил готовность; тело команды не передавалось.\n"
                + startupSummary(reason, captured, stdoutTooLong) + (trailing == null ? "" : escapedTrailing(trailing));
        // The mode picks a subclass of EOFException or SocketTimeoutException, so callers catching
        // those types still see the kind of failure and also get the BeforeBodyFailure marker.
        if (mode == 1) return new ShellStartupEofException(message);
        if (mode == 2) return new ShellStartupTimeoutException(message);
        return new ShellStartupException(message);
    }

    public static final class ShellStartupException extends IOException implements BeforeBodyFailure {
        private ShellStartupException(String message) { super(message); }
    }

    public static final class ShellStartupEofException extends EOFException implements BeforeBodyFailure {
        private ShellStartupEofException(String message) { super(message); }
    }

    public static final class ShellStartupTimeoutException extends SocketTimeoutException implements BeforeBodyFailure {
        private ShellStartupTimeoutException(String message) { super(message); }
    }

    /**
     * Changes only the per-read socket timeout; receiveDeadline is left as it is.
     */
    public synchronized void setReadTimeout(int timeoutMillis) throws IOException {
        if (socket == null || timeoutMillis < 1) throw new IOException("ADB timeout without a connected socket");
        socket.setSoTimeout(timeoutMillis);
    }

    /**
     * The default limit is 32 MiB and truncation is not allowed, so longer output throws instead
     * of returning a partial result.
     */
    public synchronized ShellResult shell(String command) throws Exception { return executeShell(command, 33_554_432, false); }
    interface ShellLine { void line(String utf8Line); }
    synchronized ShellResult shell(String command, ShellLine observer) throws Exception {
        return executeShell(command, 33_554_432, false, observer);
    }
    /**
     * The deadline covers the whole command: opening the stream, any bootstrap and reading all
     * output. Both the deadline and the socket timeout are restored afterwards, since exact
     * changes the timeout before each read.
     */
    synchronized ShellResult shell(String command, int maxOutputBytes, int commandTimeoutMillis) throws Exception {
        if (commandTimeoutMillis < 1) throw new IOException("Недопустимое время ожидания shell");
        int savedTimeout = socket.getSoTimeout();
        long savedDeadline = receiveDeadline;
        receiveDeadline = System.nanoTime() + commandTimeoutMillis * 1_000_000L;
        try { return shell(command, maxOutputBytes); }
        finally { receiveDeadline = savedDeadline; socket.setSoTimeout(savedTimeout); }
    }
    /**
     * Wraps the text in single quotes and replaces each quote with '\'' so the shell takes it
     * literally. Example: it's becomes 'it'\''s'.
     */
    static String quote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    // Output beyond maxOutputBytes is truncated instead of failing: the first
    // half and the newest tail are kept, together with the exit-status marker.
    public synchronized ShellResult shell(String command, int maxOutputBytes) throws Exception {
        // allowTruncated true lets ShellCapture drop the middle of the output instead of throwing.
        return executeShell(command, maxOutputBytes, true);
    }

    private ShellResult executeShell(String command, int maxOutputBytes, boolean allowTruncated) throws Exception {
        return executeShell(command, maxOutputBytes, allowTruncated, null);
    }

    /**
     * Validates the input, builds a wrapped command and runs it on one of two paths depending on
     * size, then reads all output and takes the exit status from the marker line. The command must
     * contain no NUL and be at most 64 KiB as UTF-8; the output limit must be between 4096 bytes
     * and 32 MiB.
     */
    private ShellResult executeShell(String command, int maxOutputBytes, boolean allowTruncated, ShellLine observer) throws Exception {
        // The command runs in its own sh -c with stdin from /dev/null; a line
        // with a random marker carries its exit status back in the output.
        if (command == null || command.indexOf(0) >= 0 || utf8(command).length > 65_536)
            throw new IOException("Команда должна занимать не более 64 КиБ и не содержать NUL");
        if (maxOutputBytes < 4096 || maxOutputBytes > 33_554_432)
            throw new IOException("Недопустимый предел вывода shell");
        // A fresh random marker per call, so earlier output or text produced by the command is
        // unlikely to contain it.
        String marker = "WELT_EXIT_" + UUID.randomUUID().toString().replace("-", "") + ':';
        // Example: echo hi becomes sh -c 'echo hi' </dev/null; welt_status=$?; printf
        // '\n<marker>%s\n' "$welt_status". The status then follows on its own line after a
        // newline.
        String rawCommand = "sh -c " + quote(command) + " </dev/null; welt_status=$?; printf '\\n" + marker + "%s\\n' \"$welt_status\"";
        final Channel shell;
        // The limit matches the OPEN cap in send, NUL included.
        if (utf8("shell:" + rawCommand + "\0").length <= 4096) {
            // Small commands fit into the OPEN destination and need no
            // readiness barrier.
            shell = new Channel("shell:" + rawCommand);
        } else {
            // A separate random readiness marker, printed by the bootstrap once the terminal is
            // prepared.
            String ready = "WELT_READY_" + UUID.randomUUID().toString().replace("-", "");
            String bootstrap = shellBootstrap(ready);
            String prepared;
            // The bootstrap gets at most 30 s to report readiness, never more
            // than the caller's remaining deadline.
            int savedTimeout = socket.getSoTimeout();
            long savedDeadline = receiveDeadline;
            receiveDeadline = System.nanoTime() + 30_000_000_000L;
            if (savedDeadline != 0L) receiveDeadline = Math.min(receiveDeadline, savedDeadline);
            try {
                try {
                    // Open failures are wrapped as startup failures with nothing captured, so they
                    // also carry BeforeBodyFailure.
                    shell = new Channel("shell:sh -c " + quote(bootstrap));
                } catch (SocketTimeoutException failure) {
                    throw startupFailure("open-timeout", new byte[0], false, 2);
                } catch (EOFException failure) {
                    throw startupFailure("open-eof", new byte[0], false, 1);
                } catch (IOException failure) {
                    throw startupFailure("open-failed", new byte[0], false, 0);
                }
                // ready returns only when the marker is the last received text. The buffered bytes
                // are cleared there, so they do not appear in the command output.
                prepared = shell.ready(ready);
                if (diagnostic != null) diagnostic.prepared(prepared);
                // The wrapped command goes to the stdin of the sh +i -s started by the bootstrap;
                // the trailing exit ends that shell with the command's status.
                shell.write(utf8(rawCommand + "; exit \"$welt_status\"\n"));
            } finally {
                // Restored before the output is read, so reading runs under the caller's original
                // deadline rather than the 30 s startup bound.
                receiveDeadline = savedDeadline;
                socket.setSoTimeout(savedTimeout);
            }
        }
        // Reads until the peer closes the stream; truncation happens only for the shell overload
        // that allows it.
        ShellCapture capture = shell.readToEnd(maxOutputBytes, allowTruncated, observer == null ? null : new ShellLines(observer));
        String output = new String(capture.value(), "UTF-8").replace("\r", "");
        // The last occurrence is the status line printed after the command. Example: with marker
        // M, output "hi\n\nM0\n" gives markerAt 3, digits "0" and returned output "hi\n".
        int markerAt = output.lastIndexOf("\n" + marker);
        if (markerAt < 0) throw new IOException("Нет подтверждённого exit status shell: " + output);
        // The +1 skips the newline before the marker, and trim removes the final newline. Only 0
        // to 255 is accepted, so a missing or garbled status line fails rather than being read as
        // success.
        String digits = output.substring(markerAt + marker.length() + 1).trim();
        if (!digits.matches("[0-9]{1,3}") || Integer.parseInt(digits) > 255)
            throw new IOException("Нет подтверждённого exit status shell: некорректный код завершения");
        // outputBytes counts all raw bytes received, including the marker line and any dropped
        // middle.
        return new ShellResult(Integer.parseInt(digits), output.substring(0, markerAt), capture.truncated(), capture.bytes);
    }

    // Used when the command does not fit into a 4 KiB ADB OPEN: prepares the
    // PTY, prints the readiness marker and then reads the real command from
    // stdin.
    static String shellBootstrap(String ready) {
        // Status lines of the PTY preparation are printed before the readiness
        // marker, so they can be reported if startup fails.
        return "_welt_pty=0; [ -t 0 ] && _welt_pty=1; "
                + "_welt_stty=$(command -v stty 2>/dev/null); "
                + "case \"$_welt_stty\" in /sbin/stty|/vendor/bin/stty|/system/sbin/stty|/system/bin/stty|/system/xbin/stty|/yf/bin/stty) :;; '') _welt_stty=missing;; "
                + "*) _welt_stty=unlisted;; esac; "
                // /yf/bin/stty is used as a fallback when stty is not on PATH.
                + "_welt_yf=0; [ -x /yf/bin/stty ] && _welt_yf=1; "
                + "_welt_yb=0; [ -x /yf/bin/busybox ] && _welt_yb=1; "
                + "_welt_vb=0; [ -x /vendor/bin/busybox ] && _welt_vb=1; "
                + "_welt_exec=stty; "
                + "if [ \"$_welt_stty\" = missing ]; then if [ \"$_welt_yf\" = 1 ]; then _welt_exec=/yf/bin/stty; else _welt_exec=missing; fi; fi; "
                + "printf '\\nWELT_SHELL_PREP pty=%s stty=%s yf_stty=%s yf_busybox=%s vendor_busybox=%s\\n' "
                + "\"$_welt_pty\" \"$_welt_stty\" \"$_welt_yf\" \"$_welt_yb\" \"$_welt_vb\"; "
                + "if [ \"$_welt_pty\" = 1 ]; then printf '\\nWELT_SHELL_STTY_EXEC executable=%s\\n' \"$_welt_exec\"; "
                + "case \"$_welt_exec\" in stty) stty raw -echo; _welt_stty_status=$?;; /yf/bin/stty) /yf/bin/stty raw -echo; _welt_stty_status=$?;; *) _welt_stty_status=127;; esac; "
                + "printf '\\nWELT_SHELL_STTY status=%s\\n' \"$_welt_stty_status\"; [ \"$_welt_stty_status\" = 0 ] || exit 125; "
                + "else printf '\\nWELT_SHELL_STTY_EXEC executable=skipped\\nWELT_SHELL_STTY status=skipped\\n'; fi; "
                + "printf '\\n" + ready + "\\n'; exec sh +i -s";
    }

    /**
     * Bounded capture of shell output: the first half of the limit is kept as it arrives, the rest
     * as a ring of the newest bytes. Example: limit 4097 gives headLimit 2048 and tailLimit 2049.
     */
    private static final class ShellCapture {
        private final int headLimit;
        private final int tailLimit;
        private final ByteArrayOutputStream head;
        private byte[] tail;
        private int tailNext;
        private int tailSize;
        /**
         * Counts every byte offered, including bytes later overwritten in the ring.
         */
        long bytes;

        ShellCapture(int limit) {
            headLimit = limit / 2;
            tailLimit = limit - headLimit;
            head = new ByteArrayOutputStream(Math.min(8192, headLimit));
        }

        /**
         * Example with headLimit 4 and tailLimit 4, adding "0123456789": "0123" goes to head,
         * "4567" fills the ring, then "89" overwrites its start, leaving tailNext 2 and tailSize
         * 4.
         */
        void add(byte[] data, int offset, int length) {
            bytes += length;
            // The first headLimit bytes go to head; everything after that is
            // kept in a ring buffer holding the newest tailLimit bytes.
            int intoHead = Math.min(length, headLimit - head.size());
            head.write(data, offset, intoHead);
            int at = offset + intoHead;
            int remaining = length - intoHead;
            // The ring is allocated only once head is full, so short output never allocates it.
            if (remaining > 0 && tail == null) tail = new byte[tailLimit];
            while (remaining > 0) {
                int copy = Math.min(remaining, tail.length - tailNext);
                System.arraycopy(data, at, tail, tailNext, copy);
                // Wraps to 0 when a copy ends exactly at the end of the ring; once full, tailSize
                // stays at the ring length.
                tailNext = (tailNext + copy) % tail.length;
                tailSize = Math.min(tail.length, tailSize + copy);
                at += copy;
                remaining -= copy;
            }
        }

        /**
         * A ring that is not full has never wrapped, so its bytes run in order from index 0; a
         * full ring starts at tailNext. For the example above this gives "0123" + "67" + "89" =
         * "01236789".
         */
        byte[] value() throws IOException {
            ByteArrayOutputStream value = new ByteArrayOutputStream(head.size() + tailSize);
            head.writeTo(value);
            if (tail == null) return value.toByteArray();
            if (tailSize < tail.length) value.write(tail, 0, tailSize);
            else { value.write(tail, tailNext, tail.length - tailNext); value.write(tail, 0, tailNext); }
            return value.toByteArray();
        }

        /**
         * Exactly limit bytes is not truncated; one byte more is.
         */
        boolean truncated() { return bytes > headLimit + tailLimit; }
    }

    /**
     * Splits output into lines for an observer, keeping state across calls so a line split over
     * two packets is still delivered whole. Lines over 128 bytes are dropped entirely and empty
     * lines are skipped. One trailing CR is removed, and a final line without a newline is never
     * delivered.
     */
    private static final class ShellLines {
        private final ShellLine observer;
        private final byte[] line = new byte[128];
        private int size;
        private boolean tooLong;

        ShellLines(ShellLine observer) { this.observer = observer; }

        /**
         * Scans from offset to the end of the array; the caller passes the whole pending buffer.
         */
        void add(byte[] data, int offset) {
            for (int i = offset; i < data.length; i++) {
                if (data[i] == '\n') {
                    int end = size > 0 && line[size - 1] == '\r' ? size - 1 : size;
                    // tooLong is reset at each newline, so only the overlong line itself is
                    // dropped.
                    if (!tooLong && end > 0) {
                        try { observer.line(new String(line, 0, end, StandardCharsets.UTF_8)); }
                        catch (RuntimeException ignored) {
                            // A failing observer does not affect the shell.
                        }
                    }
                    size = 0;
                    tooLong = false;
                } else if (size < line.length) {
                    line[size++] = data[i];
                } else {
                    tooLong = true;
                }
            }
        }
    }

    /**
     * Result of a shell call: exit code 0–255, output without the status line, whether the middle
     * was dropped, and the raw byte count.
     */
    public static final class ShellResult {
        public final int exit;
        public final String output;
        public final boolean truncated;
        public final long outputBytes;
        ShellResult(int exit, String output) { this(exit, output, false, output.length()); }
        ShellResult(int exit, String output, boolean truncated, long bytes) {
            this.exit = exit; this.output = output; this.truncated = truncated; this.outputBytes = bytes;
        }
    }

    /**
     * Fails on any non-zero exit, with the output in the message. Output is never truncated here,
     * so more than 32 MiB throws.
     */
    public synchronized String checked(String command) throws Exception { return checked(command, null); }
    synchronized String checked(String command, ShellLine observer) throws Exception {
        ShellResult r = executeShell(command, 33_554_432, false, observer);
        if (r.exit != 0) throw new IOException("Команда завершилась с кодом " + r.exit + "\n" + r.output);
        return r.output;
    }
    public synchronized void reboot() throws Exception { reboot(5_000); }
    /**
     * Opens reboot: and waits for the stream to close; EOFException is expected when the device
     * drops the connection. Every outcome sets the deadline to 0 and closes the transport, so
     * connect is needed afterwards.
     */
    synchronized void reboot(int timeoutMillis) throws Exception {
        setReadTimeout(timeoutMillis);
        receiveDeadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        try { new Channel("reboot:").readToEnd(); } catch (EOFException expected) { receiveDeadline = 0L; close(); return; }
        catch (Throwable failure) { receiveDeadline = 0L; close(); throw failure; }
        // The stream closed normally; the transport is dropped either way.
        receiveDeadline = 0L; close();
    }

    // Asks adbd to restart as root; the transport is always closed afterwards.
    public synchronized String requestRoot() throws Exception {
        // Both the read timeout and the overall deadline are 5 s; in finally the deadline is set
        // to 0 rather than restored.
        setReadTimeout(5_000);
        receiveDeadline = System.nanoTime() + 5_000_000_000L;
        Channel root = null;
        try {
            root = new Channel("root:");
            // Returns the text the service wrote before closing the stream.
            return new String(root.readToEnd(), "UTF-8");
        }
        catch (EOFException closed) {
            // adbd may restart before the stream closes cleanly. The caller
            // has to reconnect and check the shell identity; stream closure
            // alone is not taken as success.
            return (root == null ? "" : new String(root.pending.toByteArray(), "UTF-8"))
                    + "\nADB transport restarted; UID will be checked after reconnect.";
        }
        finally { receiveDeadline = 0L; close(); }
    }

    /**
     * Closes the transport after a failure. A close error is attached to the primary failure as
     * suppressed and never replaces it.
     */
    private void abortTransfer(Exception primary) {
        try { close(); }
        catch (IOException closeFailure) {
            if (closeFailure != primary) primary.addSuppressed(closeFailure);
        }
    }

    /**
     * When an acknowledgement write failed earlier, that failure is returned with the protocol
     * message attached as suppressed, so the transport fault stays the primary cause.
     */
    private IOException syncProofFailure(Channel sync, String message) {
        IOException failure = new IOException(message);
        if (sync.ackFailure == null) return failure;
        sync.ackFailure.addSuppressed(failure);
        return sync.ackFailure;
    }

    /**
     * Adds the deferred acknowledgement failure at most once, since syncProofFailure may already
     * have made it the primary or attached it.
     */
    private void suppressDeferredAck(Channel sync, Exception primary) {
        if (sync == null || sync.ackFailure == null || sync.ackFailure == primary) return;
        for (Throwable previous : primary.getSuppressed()) {
            if (previous == sync.ackFailure) return;
        }
        primary.addSuppressed(sync.ackFailure);
    }

    /**
     * Called only after the remote side proved the transfer (OKAY for push, DONE for pull), so it
     * logs success first and never throws. It then sends QUIT and closes the stream under the 2 s
     * bound. Any failure there closes the transport and sets the verified-reconnect flag instead.
     */
    private void finishSync(Channel sync, String direction, String remotePath,
                            long bytes, long startNanos) {
        transferEvent("SYNC CONFIRMED direction=" + direction + " path=" + remotePath
                + " bytes=" + bytes
                + " elapsed=" + ((System.nanoTime() - startNanos) / 1_000_000L) + "ms", null);
        long savedDeadline = receiveDeadline;
        // If the deferred failure is thrown before this is read, abortTransfer has closed the
        // socket, so the 0 is never applied in finally.
        int savedTimeout = 0;
        try {
            // A deferred acknowledgement failure leaves the stream state unknown, so the QUIT and
            // close are skipped and the transport is dropped.
            if (sync.ackFailure != null) throw sync.ackFailure;
            savedTimeout = socket.getSoTimeout();
            receiveDeadline = System.nanoTime() + SYNC_CLOSE_TIMEOUT * 1_000_000L;
            if (savedDeadline != 0L) receiveDeadline = Math.min(receiveDeadline, savedDeadline);
            // QUIT followed by a zero length. An EOF is tolerated only when the peer had already
            // closed the stream.
            try { sync.write(little(word("QUIT"), 0)); }
            catch (EOFException peerClosed) { if (!sync.closed) throw peerClosed; }
            sync.close();
            // Bytes left unread after the stream closed count as a cleanup failure.
            if (sync.pending.size() != sync.offset) {
                throw new IOException("Unexpected trailing SYNC data after confirmed completion");
            }
        } catch (Exception cleanupFailure) {
            // The transfer itself is confirmed; only the cleanup failed, so
            // the transport is dropped and a verified reconnect is required.
            abortTransfer(cleanupFailure);
            syncReconnectRequired = true;
            transferEvent("SYNC CLEANUP WARNING confirmed=1 direction=" + direction
                    + " path=" + remotePath + " bytes=" + bytes
                    + " elapsed=" + ((System.nanoTime() - startNanos) / 1_000_000L)
                    + "ms transport=closed reconnect=verified-required", cleanupFailure);
        } finally {
            receiveDeadline = savedDeadline;
            if (socket != null && !socket.isClosed()) {
                try { socket.setSoTimeout(savedTimeout); }
                catch (IOException ignored) {}
            }
        }
    }

    // Uploads a file through the ADB sync protocol (SEND/DATA/DONE) with mode 0644.
    public synchronized void push(File file, String remotePath, Progress progress) throws Exception {
        // phase records the current step for the failure log: open, send, data, done, result.
        Channel s = null; long sent = 0; long started = System.nanoTime(); String phase = "open";
        // Example: remote path /x gives "/x,0644", 7 bytes, so the header is little(SEND, 7)
        // followed by those bytes.
        try { s = new Channel("sync:"); phase = "send"; byte[] p = utf8(remotePath + ",0644"); s.write(little(word("SEND"), p.length)); s.write(p);
            try (InputStream i = new FileInputStream(file)) { byte[] b = new byte[65536];
                phase = "data";
                // Each DATA block holds at most 65536 file bytes. Channel.write splits it further
                // at maxData and waits for an OKAY per packet, so progress reflects bytes the peer
                // acknowledged.
                for (int r; (r = i.read(b)) != -1; ) { s.write(little(word("DATA"), r)); s.write(Arrays.copyOf(b, r)); sent += r; if (progress != null) progress.update(sent); }
            }
            phase = "done";
            // The DONE argument is the current time in seconds.
            try { s.write(little(word("DONE"), (int) (System.currentTimeMillis() / 1000))); }
            catch (IOException doneFailure) {
                // If the peer has already sent exactly one OKAY result, the
                // write failure is accepted but kept, so it still surfaces if
                // the result cannot be confirmed.
                if (!s.pushProof()) throw doneFailure;
                // The write failure is kept as ackFailure. next throws it if more reads are
                // needed, and the result checks below report it as the primary cause.
                if (s.ackFailure == null) s.ackFailure = doneFailure;
            }
            phase = "result";
            // The result is 8 bytes: an id and a length.
            ByteBuffer h = ByteBuffer.wrap(s.read(8)).order(ByteOrder.LITTLE_ENDIAN); int id = h.getInt(), len = h.getInt();
            // A FAIL message is read only when its length is 0 to 64 KiB.
            if (id == word("FAIL") && len >= 0 && len <= 65536)
                throw syncProofFailure(s, "ADB push: " + new String(s.read(len), "UTF-8"));
            if (id != word("OKAY") || len != 0) {
                throw syncProofFailure(s, "ADB push no OKAY");
            }
            // The OKAY must be the last data buffered on the stream.
            if (s.pending.size() != s.offset) {
                throw syncProofFailure(s, "Unexpected trailing SYNC result data");
            }
        } catch (Exception failure) {
            // Any failure closes the whole transport, so the next call must connect again before
            // opening a stream.
            suppressDeferredAck(s, failure);
            abortTransfer(failure);
            transferEvent("SYNC FAILED direction=push phase=" + phase + " path=" + remotePath
                    + " bytes=" + sent
                    + " elapsed=" + ((System.nanoTime() - started) / 1_000_000L)
                    + "ms transport=closed", failure);
            throw failure;
        }
        // Outside the try: once the result is confirmed, cleanup failures are only reported and
        // push returns normally.
        finishSync(s, "push", remotePath, sent, started);
    }

    public synchronized void pull(String remotePath, File destination) throws Exception {
        pull(remotePath, destination, null);
    }

    /**
     * Needs an open transport and a positive timeout; the deadline is the sooner of timeoutMillis
     * and any outer deadline.
     */
    synchronized void pull(String remotePath, File destination, Progress progress, int timeoutMillis) throws Exception {
        if (timeoutMillis < 1 || !isTransportOpen()) {
            throw new IOException("Нет подтверждённого соединения для ограниченного скачивания");
        }
        int savedTimeout = socket.getSoTimeout();
        long savedDeadline = receiveDeadline;
        receiveDeadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        if (savedDeadline != 0L) receiveDeadline = Math.min(receiveDeadline, savedDeadline);
        try { pull(remotePath, destination, progress); }
        finally {
            receiveDeadline = savedDeadline;
            // A failed pull closes the transport, so the timeout is restored only when the
            // transport is still open.
            if (isTransportOpen()) socket.setSoTimeout(savedTimeout);
        }
    }

    /**
     * Sends RECV with the path, then reads 8-byte headers in a loop. DATA blocks are written to
     * destination, FAIL or any other id ends with an error, and DONE with length 0 ends the loop.
     * The file is opened, and so truncated, before the request is sent, and it is not removed here
     * when the pull fails.
     */
    public synchronized void pull(String remotePath, File destination, Progress progress) throws Exception {
        // A successful pull requires an explicit DONE; a closed stream is
        // never taken as proof that all bytes arrived.
        Channel s = null; long rec = 0; long started = System.nanoTime(); String phase = "open";
        try { s = new Channel("sync:"); phase = "receive"; try (FileOutputStream o = new FileOutputStream(destination)) {
                byte[] p = utf8(remotePath); s.write(little(word("RECV"), p.length)); s.write(p);
                for (;;) { ByteBuffer h = ByteBuffer.wrap(s.read(8)).order(ByteOrder.LITTLE_ENDIAN); int id = h.getInt(), len = h.getInt();
                    if (id == word("DONE")) {
                        // DONE must carry length 0 and be the last data buffered.
                        if (len != 0 || s.pending.size() != s.offset) {
                            throw syncProofFailure(s, "ADB pull invalid DONE");
                        }
                        break;
                    }
                    // The length is checked before FAIL text or DATA is read, bounding each read
                    // to 64 KiB.
                    if (len < 0 || len > 65536) throw syncProofFailure(s, "ADB pull invalid DATA size");
                    if (id == word("FAIL")) throw syncProofFailure(s, new String(s.read(len), "UTF-8"));
                    if (id != word("DATA")) throw syncProofFailure(s, "ADB pull unexpected packet");
                    byte[] b = s.read(len);
                    o.write(b); rec += b.length; if (progress != null) progress.update(rec);
                }
                phase = "local-flush";
                o.flush();
                // The file is forced to storage before the pull counts as complete.
                o.getFD().sync();
            }
        } catch (Exception failure) {
            suppressDeferredAck(s, failure);
            abortTransfer(failure);
            transferEvent("SYNC FAILED direction=pull phase=" + phase + " path=" + remotePath
                    + " bytes=" + rec
                    + " elapsed=" + ((System.nanoTime() - started) / 1_000_000L)
                    + "ms transport=closed", failure);
            throw failure;
        }
        finishSync(s, "pull", remotePath, rec, started);
    }

    /**
     * The references are cleared even if closing throws, so isTransportOpen and new Channels see
     * the transport as gone.
     */
    @Override public synchronized void close() throws IOException {
        if (socket != null) {
            try { socket.close(); }
            finally { socket = null; in = null; out = null; }
        }
    }

    private static final class Packet { int command, arg0, arg1; byte[] data; }

    /**
     * One ADB stream. OPEN assigns the ids, received WRTE data is buffered in pending with offset
     * marking what read has consumed, and closed records the peer's CLSE. On sync streams a failed
     * acknowledgement is kept in ackFailure rather than thrown at once.
     */
    private final class Channel implements Closeable {
        final boolean sync;
        int local = nextId++, remote; boolean closed; boolean closeSent; IOException ackFailure; ByteArrayOutputStream pending = new ByteArrayOutputStream(); int offset;
        Channel(String destination) throws IOException {
            sync = destination.equals("sync:");
            if (socket == null || socket.isClosed()) {
                // A closed transport needs a new CNXN/AUTH handshake first.
                throw new IOException("ADB transport закрыт; требуется новое проверенное подключение");
            }
            // The reply must be OKAY with the local id echoed in arg1; its arg0 is the peer's id
            // for all later packets. Any other packet, such as a CLSE refusing the service, fails
            // the open.
            send(OPEN, local, 0, utf8(destination + "\0")); Packet p = receive();
            if (p.command != OKAY || p.arg1 != local) throw new IOException("ADB не открыл " + destination); remote = p.arg0;
        }
        /**
         * Both ids must match, so packets for other streams fail. WRTE payloads are appended and
         * acknowledged, CLSE marks the stream closed and is answered once, and OKAY needs no
         * action.
         */
        void accept(Packet p) throws IOException {
            if (p.arg1 != local || p.arg0 != remote) throw new IOException("ADB stream ID mismatch");
            if (p.command == WRTE) {
                pending.write(p.data);
                try { send(OKAY, local, remote, new byte[0]); }
                catch (IOException ackFailure) {
                    // On sync streams the failed acknowledgement is deferred,
                    // so the data already received can still be evaluated.
                    if (!sync) throw ackFailure;
                    if (this.ackFailure == null) this.ackFailure = ackFailure;
                }
            } else if (p.command == CLSE) {
                closed = true;
                // closeSent keeps it to a single CLSE when close has already sent one.
                if (!closeSent) { closeSent = true; send(CLSE, local, remote, new byte[0]); }
            } else if (p.command != OKAY) throw new IOException("Unexpected ADB stream packet");
        }
        /**
         * A deferred acknowledgement failure is raised before any further read.
         */
        Packet next() throws IOException {
            if (ackFailure != null) throw ackFailure;
            return receive();
        }
        /**
         * True only when exactly 8 unread bytes are buffered and they form a sync OKAY with length
         * 0. This lets a push result that has already arrived be accepted even though the DONE
         * write failed.
         */
        boolean pushProof() {
            if (pending.size() - offset != 8) return false;
            ByteBuffer proof = ByteBuffer.wrap(pending.toByteArray(), offset, 8).order(ByteOrder.LITTLE_ENDIAN);
            return proof.getInt() == OKAY && proof.getInt() == 0;
        }
        /**
         * Splits data at maxData and, after each packet, waits for the peer's OKAY, buffering any
         * WRTE that arrives meanwhile. Example: 100000 bytes with maxData 65536 go as 65536 and
         * 34464. A CLSE while waiting ends with EOFException.
         */
        void write(byte[] data) throws IOException {
            for (int at = 0; at < data.length; ) {
                if (closed) throw new EOFException("ADB stream closed");
                int chunk = Math.min(maxData, data.length - at);
                send(WRTE, local, remote, Arrays.copyOfRange(data, at, at + chunk));
                Packet ok; do { ok = next(); accept(ok); } while (!closed && ok.command != OKAY);
                if (closed) throw new EOFException("ADB write rejected");
                at += chunk;
            }
        }
        /**
         * Returns exactly n buffered bytes, receiving more packets as needed. After consuming, the
         * buffer is reset when empty, or compacted once more than 64 KiB has been consumed; more
         * than 1 MiB buffered fails.
         */
        byte[] read(int n) throws IOException {
            // Received stream data is buffered in pending and consumed from
            // offset before another ADB packet is requested.
            while (pending.size() - offset < n) {
                if (closed) throw new EOFException("Короткий ответ ADB sync");
                if (pending.size() > 1_048_576) throw new IOException("ADB pending overflow");
                accept(next());
            }
            byte[] all = pending.toByteArray();
            byte[] exact = Arrays.copyOfRange(all, offset, offset + n);
            offset += n;
            if (offset == all.length) { pending.reset(); offset = 0; }
            else if (offset > 65_536) {
                pending.reset(); pending.write(all, offset, all.length - offset); offset = 0;
            }
            return exact;
        }
        /**
         * Collects everything until the peer closes; more than 32 MiB buffered fails.
         */
        byte[] readToEnd() throws IOException {
            while (!closed) {
                accept(receive());
                if (pending.size() > 33_554_432) throw new IOException("Слишком большой shell output");
            }
            return pending.toByteArray();
        }
        /**
         * Waits for the readiness marker on its own line at the very end of the received text. The
         * whole buffer is rescanned on each packet, which STARTUP_LIMIT keeps small. Text after
         * the marker fails the startup before any command byte is sent.
         */
        String ready(String marker) throws IOException {
            String complete = "\n" + marker + "\n";
            for (;;) {
                byte[] rawData = pending.toByteArray();
                String text = new String(rawData, StandardCharsets.UTF_8).replace("\r", "");
                int found = text.indexOf(complete);
                if (found >= 0) {
                    int after = found + complete.length();
                    if (after == text.length()) {
                        String summary = startupSummary("ready", rawData, false);
                        pending = new ByteArrayOutputStream(); offset = 0;
                        return summary;
                    }
                    throw startupFailure("unexpected-after-ready", rawData, false, 0,
                            text.substring(after));
                }
                if (closed) throw startupFailure("channel-close", rawData, false, 1);
                // Startup output before the ready marker is capped at
                // STARTUP_LIMIT bytes.
                Packet packet;
                try { packet = receive(); }
                catch (SocketTimeoutException timeout) { throw startupFailure("timeout", rawData, false, 2); }
                catch (EOFException closed) { throw startupFailure("transport-eof", rawData, false, 1); }
                catch (IOException failure) { throw startupFailure("protocol-error", rawData, false, 0); }
                // Only packets for this stream count against the limit; others reach accept, which
                // reports a protocol error.
                if (packet.command == WRTE && packet.arg1 == local && packet.arg0 == remote
                        && pending.size() + packet.data.length > STARTUP_LIMIT) {
                    // Example: with 8000 bytes buffered and a 500-byte packet, 192 bytes are kept
                    // and the rest are dropped.
                    int accepted = STARTUP_LIMIT - pending.size();
                    if (accepted > 0) pending.write(packet.data, 0, accepted);
                    // The packet is still acknowledged before reporting the
                    // failure; no byte of the user command has been sent.
                    try { send(OKAY, local, remote, new byte[0]); }
                    catch (IOException ackFailure) {
                        throw startupFailure("startup-too-large-ack-failed",
                                pending.toByteArray(), true, 1);
                    }
                    throw startupFailure("startup-too-large", pending.toByteArray(), true, 0);
                }
                try { accept(packet); }
                catch (IOException failure) { throw startupFailure("protocol-error", pending.toByteArray(), false, 0); }
            }
        }
        /**
         * On every pass, moves buffered data into a ShellCapture and the line splitter, including
         * data that arrived before this call, such as bytes received while write waited for OKAY.
         * Without allowTruncated the size check runs after each batch, so oversized output throws
         * before the stream ends.
         */
        ShellCapture readToEnd(int maxOutputBytes, boolean allowTruncated, ShellLines lines) throws IOException {
            ShellCapture capture = new ShellCapture(maxOutputBytes);
            for (;;) {
                if (pending.size() > 0) {
                    byte[] data = pending.toByteArray();
                    capture.add(data, offset, data.length - offset);
                    if (!allowTruncated && capture.truncated())
                        throw new IOException("Слишком большой shell output; полный результат не подтверждён");
                    if (lines != null) lines.add(data, offset);
                    pending.reset();
                    offset = 0;
                }
                if (closed) return capture;
                accept(receive());
            }
        }
        /**
         * Sends CLSE once and waits for the peer's CLSE, accepting any data that arrives meanwhile
         * into pending, which finishSync checks afterwards.
         */
        @Override public void close() throws IOException {
            if (closed) return;
            // Waiting for the peer's CLSE is bounded by SYNC_CLOSE_TIMEOUT,
            // within any outer deadline.
            int savedTimeout = socket.getSoTimeout();
            long savedDeadline = receiveDeadline;
            receiveDeadline = System.nanoTime() + SYNC_CLOSE_TIMEOUT * 1_000_000L;
            if (savedDeadline != 0L) receiveDeadline = Math.min(receiveDeadline, savedDeadline);
            try {
                closeSent = true; send(CLSE, local, remote, new byte[0]);
                while (!closed) accept(receive());
            } finally {
                receiveDeadline = savedDeadline;
                if (socket != null && !socket.isClosed()) socket.setSoTimeout(savedTimeout);
            }
        }
    }
}
