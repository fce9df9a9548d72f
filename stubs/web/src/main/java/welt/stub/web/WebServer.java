/*
 * Stands in for the vendor's servers. At https://vendor.example it serves the files of one release
 * folder under /downloads/ and /downloads/welt-installer-latest.json, whose four platform downloads
 * carry the SHA-256 and size computed from those files when the server starts. At
 * https://reports.example it keeps each developer report POSTed to /cgi-bin/installer-report.cgi
 * as a file in the reports folder beside the release folder and acknowledges its reportId.
 * Usage: WebServer <keystore.p12> <password> <release dir> <version> [port]
 */
package welt.stub.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServer {
    static final String[][] PLATFORMS = {{"android", "WeltInstaller-android-", ".apk"},
            {"windows-x86", "WeltInstaller-Windows-x86-", ".exe"},
            {"macos-arm64", "WeltInstaller-macOS-osx-arm64-", ".zip"},
            {"macos-x64", "WeltInstaller-macOS-osx-x64-", ".zip"}};

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        File releases = new File(args[2]);
        String version = args[3];
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        StringBuilder json = new StringBuilder("{\"schemaVersion\": 1, \"version\": \"" + version + "\", \"downloads\": {");
        for (String[] platform : PLATFORMS) {
            String name = platform[1] + version + platform[2];
            byte[] data = Files.readAllBytes(new File(releases, name).toPath());
            if (platform != PLATFORMS[0]) json.append(", ");
            json.append('"').append(platform[0]).append("\": {\"url\": \"https://vendor.example/downloads/").append(name)
                    .append("\", \"sha256\": \"").append(sha256(data)).append("\", \"bytes\": ").append(data.length).append('}');
        }
        byte[] manifest = json.append("}}").toString().getBytes(StandardCharsets.UTF_8);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 4 ? Integer.parseInt(args[4]) : 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        File reports = new File(releases.getAbsoluteFile().getParentFile(), "reports");
        server.createContext("/cgi-bin/installer-report.cgi", exchange -> {
            if (!exchange.getRequestMethod().equals("POST") || !host(exchange).equals("reports.example")) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            java.util.regex.Matcher match = java.util.regex.Pattern.compile("\"reportId\":\"([0-9a-f-]{36})\"")
                    .matcher(new String(body, StandardCharsets.UTF_8));
            if (!match.find()) {
                send(exchange, 400, new byte[0]);
                return;
            }
            String id = match.group(1);
            reports.mkdirs();
            Files.write(new File(reports, id + ".json").toPath(), body);
            send(exchange, 200, ("{\"id\": \"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/downloads/", exchange -> {
            if (!host(exchange).equals("vendor.example")) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
            File file = new File(releases, name);
            if (name.equals("welt-installer-latest.json")) send(exchange, 200, manifest);
            else if (!name.contains("/") && file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
            else send(exchange, 404, new byte[0]);
        });
        server.start();
        System.out.println("update server: version " + version + " from " + releases);
    }

    static String host(HttpExchange exchange) {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        return host.replaceFirst(":443$", "");
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
