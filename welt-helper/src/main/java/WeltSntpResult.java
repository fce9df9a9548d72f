/*
 * Extracts the SNTP offset in milliseconds from a JSON result file and turns failures into exit
 * statuses. offset reads at most 16 KiB, decodes strict UTF-8 and parses the text twice.
 * FlatObject scans one flat object, keeping each raw token and rejecting duplicates and nesting,
 * while JSONObject supplies typed values for the checks. The offset is parsed from FlatObject's
 * raw digits so that large integers convert exactly. emitOffset prints either the offset or a
 * single failure line with status 20 (retryable) or 21.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

final class WeltSntpResult {
    static final int MAX_BYTES = 16 * 1024;
    static final int NETWORK_UNAVAILABLE = 20;
    static final int INVALID_RESULT = 21;

    private static final class NetworkUnavailable extends IOException {
        NetworkUnavailable() {
            super("SNTP request did not return verified network time");
        }
    }

    private WeltSntpResult() {}

    /**
     * Returns 0 after printing the offset. NetworkUnavailable is an IOException, so its narrower
     * catch must come before the general one; every other error, including malformed input, maps
     * to 21.
     */
    static int emitOffset(String path, PrintStream stdout, PrintStream stderr) {
        try {
            stdout.println(offset(path));
            return 0;
        } catch (NetworkUnavailable error) {
            stderr.println("WELT_SNTP_DECODE_FAILURE reason=network-unavailable "
                    + "status=" + NETWORK_UNAVAILABLE + " retryable=1");
            return NETWORK_UNAVAILABLE;
        } catch (Exception error) {
            stderr.println("WELT_SNTP_DECODE_FAILURE reason=invalid-result "
                    + "status=" + INVALID_RESULT + " retryable=0");
            return INVALID_RESULT;
        }
    }

    static long offset(String path) throws Exception {
        File source = new File(path).getAbsoluteFile();
        // Comparing against the canonical file rejects a symlink in place of the file; dot
        // segments and linked folders above it are resolved on both sides.
        if (!new File(source.getParentFile().getCanonicalFile(), source.getName()).equals(source.getCanonicalFile())
                || !source.isFile()) {
            throw new IOException("SNTP result must be a regular file");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[1024];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                // The limit is checked before appending, so exactly 16384 bytes is accepted and
                // anything larger is rejected.
                if (bytes.size() + count > MAX_BYTES) {
                    throw new IOException("SNTP result exceeds 16 KiB");
                }
                bytes.write(buffer, 0, count);
            }
        }
        // REPORT makes malformed or unmappable bytes throw instead of turning into replacement
        // characters.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        String json = decoder.decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        // The raw tokens keep the offset's exact digits and reject duplicate fields.
        Map<String, String> fields = new FlatObject(json).tokens();
        JSONObject object = new JSONObject(json);
        if (!Boolean.TRUE.equals(object.get("ok"))) {
            throw new IOException("SNTP probe did not complete successfully");
        }
        Object success = object.get("request_time_success");
        // An explicit false without an offset field is the only retryable outcome. A false result
        // that still carries an offset is treated as invalid.
        if (Boolean.FALSE.equals(success)) {
            if (fields.containsKey("ntp_minus_device_ms")) {
                throw new IOException("Failed SNTP request must not provide an offset");
            }
            throw new NetworkUnavailable();
        }
        if (!Boolean.TRUE.equals(success)) {
            throw new IOException("SNTP success flag must be boolean");
        }
        Object value = object.get("ntp_minus_device_ms");
        // Only values that JSONObject types as Integer or Long pass, so a fractional offset such
        // as 1.5 is refused.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("SNTP offset must be a signed integer");
        }
        try {
            // Parses the raw token, so "-1500" becomes -1500. A digit string beyond the long range
            // throws NumberFormatException, which is reported as out of range.
            return Long.parseLong(fields.get("ntp_minus_device_ms"));
        } catch (NumberFormatException error) {
            throw new IOException("SNTP offset is outside signed 64-bit range", error);
        }
    }

    /**
     * A hand-written scanner with a cursor, at, over the text. It accepts only a single object
     * whose values are strings, numbers, true, false or null.
     */
    private static final class FlatObject {
        final String text;
        int at;

        FlatObject(String text) {
            this.text = text;
        }

        /**
         * Skips only JSON whitespace (space, tab, CR and LF) and leaves at on the next other
         * character.
         */
        void space() {
            while (at < text.length()) {
                char character = text.charAt(at);
                if (character != ' ' && character != '\t' && character != '\r' && character != '\n') {
                    return;
                }
                at++;
            }
        }

        /**
         * Skips whitespace, then requires and consumes exactly this character; end of text also
         * fails.
         */
        void take(char character) throws IOException {
            space();
            if (at >= text.length() || text.charAt(at++) != character) {
                throw new IOException("Malformed SNTP JSON");
            }
        }

        String string() throws Exception {
            space();
            int start = at;
            take('"');
            while (at < text.length()) {
                char character = text.charAt(at++);
                if (character == '"') {
                    return text.substring(start, at);
                }
                if (character < 0x20) {
                    throw new IOException("Control character in SNTP JSON string");
                }
                if (character == '\\') {
                    // A backslash at the very end leaves the loop and is reported as an
                    // unterminated string.
                    if (at >= text.length()) break;
                    char escaped = text.charAt(at++);
                    if (escaped == 'u') {
                        for (int index = 0; index < 4; index++) {
                            if (at >= text.length() || Character.digit(text.charAt(at++), 16) < 0) {
                                throw new IOException("Malformed SNTP JSON escape");
                            }
                        }
                    } else if ("\"\\/bfnrt".indexOf(escaped) < 0) {
                        throw new IOException("Malformed SNTP JSON escape");
                    }
                }
            }
            throw new IOException("Unterminated SNTP JSON string");
        }

        /**
         * A non-string token runs up to a comma, a closing brace or whitespace. A nested [ or {
         * therefore ends up inside the token, and number rejects it.
         */
        String value() throws Exception {
            space();
            if (at < text.length() && text.charAt(at) == '"') {
                return string();
            }
            int start = at;
            while (at < text.length() && ",} \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String token = text.substring(start, at);
            if (!token.equals("true") && !token.equals("false") && !token.equals("null")) {
                number(token);
            }
            return token;
        }

        /**
         * Checks JSON number grammar: an optional minus, then 0 or a nonzero digit followed by
         * digits, an optional fraction with at least one digit, and an optional signed exponent
         * with at least one digit. "1.5e+3" passes; "-012" fails because characters remain after
         * the 0.
         */
        void number(String token) throws IOException {
            int index = 0;
            int length = token.length();
            if (length > 0 && token.charAt(index) == '-') {
                index++;
            }
            if (index >= length) {
                throw new IOException("Malformed SNTP JSON number");
            }
            if (token.charAt(index) == '0') {
                index++;
            } else if (token.charAt(index) >= '1' && token.charAt(index) <= '9') {
                while (index < length
                        && token.charAt(index) >= '0' && token.charAt(index) <= '9') {
                    index++;
                }
            } else {
                throw new IOException("Malformed SNTP JSON number");
            }
            if (index < length && token.charAt(index) == '.') {
                index++;
                int start = index;
                while (index < length
                        && token.charAt(index) >= '0' && token.charAt(index) <= '9') {
                    index++;
                }
                if (index == start) {
                    throw new IOException("Malformed SNTP JSON fraction");
                }
            }
            if (index < length
                    && (token.charAt(index) == 'e' || token.charAt(index) == 'E')) {
                index += 1;
                if (index < length
                        && (token.charAt(index) == '+' || token.charAt(index) == '-')) {
                    index++;
                }
                int start = index;
                while (index < length
                        && token.charAt(index) >= '0' && token.charAt(index) <= '9') {
                    index++;
                }
                if (index == start) {
                    throw new IOException("Malformed SNTP JSON exponent");
                }
            }
            if (index != length) {
                throw new IOException("Malformed or nested SNTP JSON value");
            }
        }

        /**
         * Parses the whole text as one object into a map from key to raw value token, keeping
         * source order.
         */
        Map<String, String> tokens() throws Exception {
            Map<String, String> result = new LinkedHashMap<>();
            take('{');
            space();
            if (at < text.length() && text.charAt(at) == '}') {
                at++;
            } else {
                while (true) {
                    // The raw key is decoded by JSONTokener, so an escaped spelling and a plain
                    // spelling of the same name count as a duplicate.
                    String key = (String) new JSONTokener(string()).nextValue();
                    if (result.containsKey(key)) {
                        throw new IOException("Duplicate SNTP JSON field");
                    }
                    take(':');
                    result.put(key, value());
                    space();
                    if (at < text.length() && text.charAt(at) == '}') {
                        at++;
                        break;
                    }
                    take(',');
                }
            }
            space();
            // Anything other than whitespace after the closing brace is rejected.
            if (at != text.length()) {
                throw new IOException("Trailing data after SNTP JSON");
            }
            return result;
        }
    }
}
