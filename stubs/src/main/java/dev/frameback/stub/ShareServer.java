// Stands in for the outside servers Share calls (the Catbox file host and the Frameback share site), on this machine.
package dev.frameback.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small file host and share site on 127.0.0.1. A multipart upload (reqtype=fileupload,
 * fileToUpload) to /user/api.php is stored in a folder and answered with its link; /files/NAME
 * serves it back, with Range; /api/share answers {id, link, deleteKey} for a video it hosts, else
 * {error}; the watch link /v/ID redirects to the video. {@link #properties()} points Share here.
 *
 * <p>Run: {@code java -cp <classes>:<gson.jar> dev.frameback.stub.ShareServer [port] [folder]}.</p>
 */
public final class ShareServer implements AutoCloseable {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dir;
    private final String base;
    /** The shares handed out, by id: what was posted, plus the delete key. */
    private final Map<String, JsonObject> shares = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ShareServer(int port, Path dir) throws IOException {
        this.dir = Files.createDirectories(dir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/user/api.php", this::upload);
        http.createContext("/files/", this::file);
        http.createContext("/api/share", this::share);
        http.createContext("/v/", this::watch);
        http.setExecutor(pool);
        http.start();
    }

    /** The system properties that point Share at this server. */
    public Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("frameback.shareSite", base);
        p.put("frameback.shareUpload", base + "/user/api.php");
        p.put("frameback.shareFiles", base + "/files/");
        return p;
    }

    /** The share handed out under this id, or null. */
    public JsonObject share(String id) {
        return shares.get(id);
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("frameback-share");
        ShareServer server = new ShareServer(port, dir);
        System.out.println("Share server on " + server.base + ", storing uploads in " + dir.toAbsolutePath());
        StringBuilder flags = new StringBuilder();
        server.properties().forEach((k, v) -> flags.append(" -D").append(k).append('=').append(v));
        System.out.println("Start the game with:" + flags);
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!ex.getRequestMethod().equals("POST") || b < 0) {
            text(ex, 400, "Send a multipart/form-data POST");
            return;
        }
        // The whole body is read into memory with no size cap, whereas Catbox limits how large an
        // upload may be.
        Map<String, Part> parts = parts(ex.getRequestBody().readAllBytes(), type.substring(b + 9).replace("\"", ""));
        Part reqtype = parts.get("reqtype");
        Part file = parts.get("fileToUpload");
        // Only the fileupload reqtype is handled. Catbox's other reqtypes, such as urlupload or
        // deletefiles, get a 400 here.
        if (reqtype == null || !new String(reqtype.data, StandardCharsets.UTF_8).equals("fileupload")) {
            text(ex, 400, "Unknown reqtype");
            return;
        }
        if (file == null || file.data.length == 0) {
            text(ex, 412, "No file given");
            return;
        }
        String ext = file.filename == null ? "" : file.filename.replaceAll("^.*?(\\.[A-Za-z0-9]+)?$", "$1");
        String name = token(6) + ext;
        Files.write(dir.resolve(name), file.data);
        // The link points back at this same server, whereas Catbox hands out links on its separate
        // files host.
        text(ex, 200, base + "/files/" + name);
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path f = dir.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !Files.isRegularFile(f)) {
            text(ex, 404, "Not found");
            return;
        }
        long size = Files.size(f);
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, size - Long.parseLong(r[1]));
            } else {
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        String type = Files.probeContentType(f);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || length == 0 ? -1 : length);
        if (!head) {
            try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
                in.skipNBytes(from);
                byte[] buf = new byte[65536];
                for (long left = length; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        }
        ex.close();
    }

    private void share(HttpExchange ex) throws IOException {
        JsonObject in;
        try {
            in = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            in = null;
        }
        String video = in != null && in.has("video") && in.get("video").isJsonPrimitive() ? in.get("video").getAsString() : null;
        JsonObject out = new JsonObject();
        int status = 200;
        if (!ex.getRequestMethod().equals("POST") || in == null) {
            status = 400;
            out.addProperty("error", "Send the share as a JSON POST");
        } else if (video == null || !hosted(video)) {
            status = 400;
            out.addProperty("error", "The video isn't on the file host");
        } else {
            String id = token(8);
            in.addProperty("deleteKey", token(24));
            shares.put(id, in);
            out.addProperty("id", id);
            out.addProperty("link", base + "/v/" + id);
            out.addProperty("deleteKey", in.get("deleteKey").getAsString());
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private void watch(HttpExchange ex) throws IOException {
        JsonObject s = shares.get(ex.getRequestURI().getPath().substring("/v/".length()));
        if (s == null) {
            text(ex, 404, "No such share");
            return;
        }
        ex.getResponseHeaders().set("Location", s.get("video").getAsString());
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** True when the link is one of ours and its file is still here. */
    private boolean hosted(String link) {
        String prefix = base + "/files/";
        if (!link.startsWith(prefix)) return false;
        String name = link.substring(prefix.length());
        return !name.isEmpty() && !name.contains("/") && !name.startsWith(".") && Files.isRegularFile(dir.resolve(name));
    }

    private String token(int length) {
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(abc.charAt(random.nextInt(abc.length())));
        return s.toString();
    }

    private static void text(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private record Part(String filename, byte[] data) {}

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, Part> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // "--" after the boundary closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, blank, start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + blank.length);
            if (end < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attribute(head, "name");
            if (name != null)
                parts.put(name, new Part(attribute(head, "filename"), Arrays.copyOfRange(body, headEnd + blank.length, end)));
            at = end + 2;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] find, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - find.length; i++) {
            for (int j = 0; j < find.length; j++)
                if (data[i + j] != find[j]) continue outer;
            return i;
        }
        return -1;
    }
}
