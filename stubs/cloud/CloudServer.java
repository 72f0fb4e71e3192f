/*
 * Stand-in for the cloud service that the plug-in talks to (patch versions, patch zips, project
 * zips and the comparative sync). The real service can't be had here; this small server does the
 * same work on this machine from a folder:
 *   <folder>/patches/<version>/...          the files of each patch version
 *   <folder>/patches/<version>.mandatory    marks that version as mandatory
 *   <folder>/projects/<token>/...           the project that the token names
 * Start: java stubs/cloud/CloudServer.java <folder> [port]   (port 80 by default, on 127.0.0.1)
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudServer {

    private static final String PATCH_PATH = "/patch";
    private static final String PROJECT_PATH_SUFFIX = "/mist/MobilePackage/files/Android";
    private static final Pattern ITEM = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern PATH = Pattern.compile("\"Path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern CRC = Pattern.compile("\"Crc\"\\s*:\\s*(\\d+)");

    private final File root;

    private CloudServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/cloud/CloudServer.java <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + port);
    }

    public static HttpServer start(File root, int port) throws IOException {
        CloudServer cloud = new CloudServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                cloud.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "application/json", error(String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File patches = new File(root, "patches");
        if (path.equals(PATCH_PATH)) {
            String newest = newestVersion(patches);
            if (newest == null) {
                send(exchange, 404, "application/json", error("No patch is published."));
                return;
            }
            String downloadUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATCH_PATH + "/"
                    + URLEncoder.encode(newest, "UTF-8") + ".zip";
            boolean mandatory = new File(patches, newest + ".mandatory").exists();
            String json = "{\"result\":{\"Version\":\"" + escape(newest) + "\",\"DownloadUrl\":\"" + escape(downloadUrl)
                    + "\",\"IsMandatory\":" + mandatory + "}}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(PATCH_PATH + "/") && path.endsWith(".zip")) {
            File version = new File(patches, path.substring(PATCH_PATH.length() + 1, path.length() - ".zip".length()));
            if (!version.isDirectory()) {
                send(exchange, 404, "application/json", error("Unknown patch: " + version.getName()));
                return;
            }
            send(exchange, 200, "application/zip", zip(version, null));
        } else if (path.endsWith(PROJECT_PATH_SUFFIX)) {
            String token = query(exchange.getRequestURI().getRawQuery()).get("token");
            File project = token == null ? null : new File(new File(root, "projects"), token);
            if (project == null || !project.isDirectory()) {
                send(exchange, 404, "application/json", error("Unknown token: " + token));
                return;
            }
            Map<String, Long> known = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                known = listedCrcs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            send(exchange, 200, "application/zip", zip(project, known));
        } else {
            send(exchange, 404, "application/json", error("Not found: " + path));
        }
    }

    /** The newest version folder, comparing dot-separated parts as numbers where they are numbers. */
    private static String newestVersion(File patches) {
        String newest = null;
        File[] files = patches.listFiles(File::isDirectory);
        for (File file : files == null ? new File[0] : files) {
            if (newest == null || compareVersions(file.getName(), newest) > 0) {
                newest = file.getName();
            }
        }
        return newest;
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int result = left[i].matches("\\d+") && right[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(left[i]), Long.parseLong(right[i]))
                    : left[i].compareTo(right[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(left.length, right.length);
    }

    /** Path to CRC32 of each item in the files list that the app posts. */
    private static Map<String, Long> listedCrcs(String body) {
        Map<String, Long> result = new HashMap<>();
        Matcher item = ITEM.matcher(body);
        while (item.find()) {
            Matcher path = PATH.matcher(item.group());
            Matcher crc = CRC.matcher(item.group());
            if (path.find() && crc.find()) {
                result.put(unescape(path.group(1)), Long.parseLong(crc.group(1)));
            }
        }
        return result;
    }

    /** Zips the files below dir, file entries only; with a files list, only those whose CRC differs or that it lacks. */
    private static byte[] zip(File dir, Map<String, Long> known) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addFiles(zip, dir, "", known);
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File dir, String prefix, Map<String, Long> known) throws IOException {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addFiles(zip, file, name + "/", known);
                continue;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            CRC32 crc = new CRC32();
            crc.update(content);
            if (known != null && Long.valueOf(crc.getValue()).equals(known.get(name))) {
                continue;
            }
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return result;
    }

    private static byte[] error(String message) {
        return ("{\"errorMessage\":\"" + escape(message) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescape(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
