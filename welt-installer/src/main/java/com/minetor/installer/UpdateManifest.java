/*
 * Validates the update metadata in layers and turns it into an Offer for the Android build. parse
 * checks the byte size, decodes strict UTF-8, runs the JsonSyntax grammar check and then reads
 * fields through org.json. Every platform entry must be well formed, although only the Android one
 * is returned. compare orders three-part dotted versions, and parse accepts a -beta suffix only on
 * the installed version.
 */
package com.minetor.installer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Strict parser for the startup update metadata. No UI or network side effects. */
final class UpdateManifest {
    static final String MANIFEST_URL = "https://vendor.example/downloads/welt-installer-latest.json";
    static final String ORIGIN = "https://vendor.example";
    /**
     * Shared with the HTTP transport as the cap on the raw body.
     */
    static final int MAX_BYTES = 32 * 1024;
    static final class Offer {
        final String version, url, sha256;
        final long bytes;
        Offer(String v, String u, String h, long b) { version = v; url = u; sha256 = h; bytes = b; }
    }

    private static String string(JSONObject o, String k) throws Exception {
        // A missing key makes JSONObject.get throw; a present key of another type, such as a
        // number, is rejected here.
        Object v = o.get(k); if (v instanceof String) return (String) v; throw new IOException("Invalid release field: " + k);
    }
    private static long integer(JSONObject o, String k) throws Exception {
        // Only Integer and Long pass, so 1.0 or a numeric string is rejected.
        Object v = o.get(k); if (v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
        throw new IOException("Invalid release integer: " + k);
    }

    private static int[] version(String v) throws IOException {
        // Each part is 0 or up to nine digits without a leading zero, so parseInt cannot overflow:
        // the largest part is 999999999.
        if (v == null || !v.matches("(?:0|[1-9][0-9]{0,8})\\.(?:0|[1-9][0-9]{0,8})\\.(?:0|[1-9][0-9]{0,8})"))
            throw new IOException("Invalid release version");
        String[] p = v.split("\\.");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    // A prerelease has lower precedence than its matching stable release
    // (1.2.3-beta < 1.2.3). Its decorative suffix has no separate order.
    private static boolean beta(String version) { return version != null && version.endsWith("-beta"); }

    private static String numbered(String version) {
        return beta(version) ? version.substring(0, version.length() - "-beta".length()) : version;
    }

    /**
     * Numeric parts decide first, and on a tie the stable one is newer: compare(1.2.3, 1.2.3-beta)
     * has equal parts and Boolean.compare(true, false) = 1, so the stable release wins.
     */
    static int compare(String left, String right) throws IOException {
        int[] a = version(numbered(left)), b = version(numbered(right));
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return Boolean.compare(beta(right), beta(left));
    }

    private static final class JsonSyntax {
        final String text; int pos;
        JsonSyntax(String text) { this.text = text; }
        IOException invalid() { return new IOException("Invalid release JSON"); }
        void ws() { while (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t'
                || text.charAt(pos) == '\r' || text.charAt(pos) == '\n')) pos++; }
        boolean eat(char c) { if (pos < text.length() && text.charAt(pos) == c) { pos++; return true; } return false; }
        void require(char c) throws IOException { if (!eat(c)) throw invalid(); }
        /**
         * Decodes one string and rejects raw control characters, unknown escapes and u escapes
         * with fewer than four hex digits, so the result is the unescaped text.
         */
        String str() throws IOException {
            require('"');
            StringBuilder b = new StringBuilder();
            while (pos < text.length()) {
                char ch = text.charAt(pos++);
                if (ch == '"') return b.toString();
                if (ch < 0x20) throw invalid();
                if (ch == '\\') {
                    if (pos == text.length()) throw invalid();
                    ch = text.charAt(pos++);
                    if (ch == '"' || ch == '\\' || ch == '/') {}
                    else if (ch == 'b') ch = '\b'; else if (ch == 'f') ch = '\f';
                    else if (ch == 'n') ch = '\n'; else if (ch == 'r') ch = '\r';
                    else if (ch == 't') ch = '\t'; else if (ch == 'u') {
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            if (pos == text.length()) throw invalid();
                            char hex = text.charAt(pos++);
                            int value = hex >= '0' && hex <= '9' ? hex - '0'
                                    : hex >= 'a' && hex <= 'f' ? hex - 'a' + 10
                                    : hex >= 'A' && hex <= 'F' ? hex - 'A' + 10 : -1;
                            if (value < 0) throw invalid(); code = code * 16 + value;
                        }
                        ch = (char) code;
                    } else throw invalid();
                }
                b.append(ch);
            }
            throw invalid();
        }
        boolean digit() { return pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9'; }
        void digits() throws IOException { if (!digit()) throw invalid(); while (digit()) pos++; }
        void number() throws IOException {
            eat('-');
            // A leading 0 takes no more digits, so 01 leaves 1 unread and the caller's next
            // separator or end check fails.
            if (!eat('0')) digits();
            if (eat('.')) digits();
            if (eat('e') || eat('E')) { if (!eat('+')) eat('-'); digits(); }
        }
        void literal(String v) throws IOException {
            if (!text.startsWith(v, pos)) throw invalid(); pos += v.length();
        }
        void value(int depth) throws IOException {
            // Nesting deeper than 16 levels is refused.
            if (depth > 16) throw invalid(); ws(); if (pos == text.length()) throw invalid();
            char c = text.charAt(pos);
            if (c == '{') {
                pos++; ws(); if (eat('}')) return;
                HashSet<String> keys = new HashSet<>();
                while (true) {
                    // Keys are compared after unescaping, so an object holding both a and an
                    // escaped spelling of a counts as a duplicate.
                    ws(); if (!keys.add(str())) throw invalid(); ws(); require(':');
                    value(depth + 1); ws(); if (eat('}')) return; require(',');
                }
            }
            if (c == '[') {
                pos++; ws(); if (eat(']')) return;
                while (true) { value(depth + 1); ws(); if (eat(']')) return; require(','); }
            }
            if (c == '"') str();
            else if (c == 't') literal("true");
            else if (c == 'f') literal("false");
            else if (c == 'n') literal("null");
            else if (c == '-' || digit()) number();
            else throw invalid();
        }
        /**
         * Only whitespace may follow the top-level value.
         */
        void check() throws IOException { value(0); ws(); if (pos != text.length()) throw invalid(); }
    }

    /** @return the android Offer when the manifest version is newer than current, otherwise null; invalid metadata throws. */
    static Offer parse(byte[] body, String current) throws Exception {
        // Empty bodies and bodies over MAX_BYTES are refused before decoding.
        if (body == null || body.length == 0 || body.length > MAX_BYTES) throw new IOException("Invalid release metadata size");
        // Malformed UTF-8 makes decode throw a CharacterCodingException instead of inserting
        // replacement characters.
        String json = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString();
        // The strict grammar runs first, so only text that passes it reaches the org.json tokener.
        new JsonSyntax(json).check();
        JSONTokener tokenizer = new JSONTokener(json);
        Object parsed = tokenizer.nextValue();
        // nextClean returns 0 at end of input, so anything after the top-level object is refused.
        if (!(parsed instanceof JSONObject) || tokenizer.nextClean() != 0) throw new IOException("Invalid release JSON");
        JSONObject root = (JSONObject) parsed;
        if (integer(root, "schemaVersion") != 1) throw new IOException("Unsupported release schema");
        // The manifest version must be plain numeric, while the installed one may carry -beta;
        // both are validated even though the results are discarded.
        String version = string(root, "version"); version(version); version(numbered(current));
        Object downloadValue = root.get("downloads");
        if (!(downloadValue instanceof JSONObject)) throw new IOException("Invalid release downloads");
        JSONObject downloads = (JSONObject) downloadValue;
        // Each rule is a platform key, a file-name prefix and an extension.
        String[][] rules = {{"android", "WeltInstaller-android-", ".apk"}, {"windows-x86", "WeltInstaller-Windows-x86-", ".exe"},
                {"macos-arm64", "WeltInstaller-macOS-osx-arm64-", ".zip"}, {"macos-x64", "WeltInstaller-macOS-osx-x64-", ".zip"}};
        Offer android = null;
        // Every release platform must be valid, but only Android affects this update offer.
        for (String[] rule : rules) {
            Object platformValue = downloads.get(rule[0]);
            // A missing platform throws in get; one that is not an object is refused here.
            if (!(platformValue instanceof JSONObject)) throw new IOException("Invalid release download");
            JSONObject platform = (JSONObject) platformValue;
            String url = string(platform, "url"), hash = string(platform, "sha256"); long bytes = integer(platform, "bytes");
            // The URL must match exactly: for version 1.2.3 and the android rule it is ORIGIN,
            // /downloads/, the android prefix, 1.2.3 and .apk joined together.
            if (!(ORIGIN + "/downloads/" + rule[1] + version + rule[2]).equals(url)
                    || !hash.matches("[a-fA-F0-9]{64}") || bytes <= 0) throw new IOException("Invalid release URL/hash/size");
            // The hash is stored lowercased whatever case the manifest used.
            if (rule[0].equals("android")) android = new Offer(version, url, hash.toLowerCase(Locale.ROOT), bytes);
        }
        // Equal or older versions yield null; only a strictly newer one returns the Android offer.
        return compare(version, current) > 0 ? android : null;
    }
}
