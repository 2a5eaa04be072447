// A stand-in for the version platform, the outside server that the app checks for offline
// packages (it cannot be had here). Written from the app's calls and the contract in
// PROJECT.md; nothing more. Listens on 127.0.0.1 only.
//
//   java stubs/VersionPlatform.java PORT PACKAGES_DIR
//
// PACKAGES_DIR holds the published versions as folders <bizId>/<version>/ of plain files and
// is read again at every request, so adding a folder publishes a new version. The manifest
// (each file's MD5, the zip's size) and the zip are both built from that folder.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VersionPlatform {
    static Path root;
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        root = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/check", ex -> handle(ex, VersionPlatform::check));
        server.createContext("/manifest/", ex -> handle(ex, VersionPlatform::manifest));
        server.createContext("/package/", ex -> handle(ex, VersionPlatform::zip));
        server.createContext("/report", ex -> handle(ex, VersionPlatform::report));
        server.start();
        System.out.println("version platform on http://127.0.0.1:" + port + ", packages in " + root.toAbsolutePath());
    }

    interface Handler { byte[] answer(HttpExchange ex) throws Exception; }

    static void handle(HttpExchange ex, Handler handler) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = handler.answer(ex);
        } catch (Exception e) {
            status = 404;
            body = utf8(String.valueOf(e));
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** GET /check?bizId=…&localVersion=…: the highest published version above localVersion. */
    static byte[] check(HttpExchange ex) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String bizId = query.getOrDefault("bizId", "");
        int local = parseVersion(query.getOrDefault("localVersion", "0"));
        int latest = 0;
        Path bizDir = root.resolve(bizId);
        if (Files.isDirectory(bizDir)) {
            try (Stream<Path> dirs = Files.list(bizDir)) {
                for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                    latest = Math.max(latest, parseVersion(dir.getFileName().toString()));
                }
            }
        }
        if (latest <= local) return utf8("{\"hasUpdate\": false}");
        String base = "http://localhost:" + port;
        return utf8("{\"hasUpdate\": true, \"version\": \"" + latest + "\", \"manifestUrl\": \"" + base + "/manifest/"
                + bizId + "/" + latest + "\", \"packageUrl\": \"" + base + "/package/" + bizId + "/" + latest + ".zip\"}");
    }

    /** GET /manifest/<bizId>/<version> */
    static byte[] manifest(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Path dir = versionDir(parts[2], parts[3]);
        StringBuilder files = new StringBuilder();
        for (Path file : files(dir)) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
            files.append(files.length() == 0 ? "" : ", ").append("{\"path\": \"").append(path(dir, file))
                    .append("\", \"md5\": \"").append(HexFormat.of().formatHex(md5)).append("\"}");
        }
        return utf8("{\"bizId\": \"" + parts[2] + "\", \"version\": \"" + parts[3] + "\", \"packageSize\": "
                + zipOf(dir).length + ", \"files\": [" + files + "]}");
    }

    /** GET /package/<bizId>/<version>.zip */
    static byte[] zip(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        return zipOf(versionDir(parts[2], parts[3].replaceFirst("\\.zip$", "")));
    }

    /** POST /report: one line per event on standard output. */
    static byte[] report(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> event = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        while (m.find()) event.put(m.group(1), m.group(2));
        System.out.println("report: bizId=" + event.get("bizId") + " version=" + event.get("version")
                + " eventType=" + event.get("eventType") + " deviceId=" + event.get("deviceId")
                + " appVersion=" + event.get("appVersion"));
        return utf8("{}");
    }

    static Path versionDir(String bizId, String version) throws IOException {
        Path dir = root.resolve(bizId).resolve(version);
        if (parseVersion(version) <= 0 || !Files.isDirectory(dir)) throw new IOException("not published: " + bizId + "/" + version);
        return dir;
    }

    static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    static String path(Path dir, Path file) {
        return dir.relativize(file).toString().replace('\\', '/');
    }

    /** The same files always give the same bytes, so packageSize matches the zip served. */
    static byte[] zipOf(Path dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files(dir)) {
                ZipEntry entry = new ZipEntry(path(dir, file));
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static int parseVersion(String version) {
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
