/*
 * Stands in for the Google Drive v3 REST server (https://www.googleapis.com/) that DriveBackup
 * reaches through the Drive client: files.list with q, files.create with content (the client's
 * resumable upload: a POST of the metadata, then a PUT of the bytes to the returned Location),
 * files.get with alt=media (under /download/) and files.delete. Files are kept in memory.
 * Point the app at it with the system property "tensohj.drive.base" = baseUrl().
 */
package jp.co.ixdadex.healthcare.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * files.list understands q clauses "field = 'text'", "field != 'text'", "field contains 'text'",
 * "trashed = true|false" on name, mimeType and trashed, joined by "and"; it lists in creation order and always answers every
 * field. An unknown file id answers 404.
 */
public final class DriveServer extends LoopbackServer {
    /** One stored file; a test may add its own with {@link #addFile} or set trashed. */
    public static final class DriveFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final byte[] content;
        public final long modifiedTime;
        public volatile boolean trashed;

        DriveFile(String id, String name, String mimeType, byte[] content, long modifiedTime) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.content = content;
            this.modifiedTime = modifiedTime;
        }

        String field(String field) {
            return "name".equals(field) ? name : "mimeType".equals(field) ? mimeType
                    : "trashed".equals(field) ? String.valueOf(trashed) : null;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("kind", "drive#file").put("id", id).put("name", name)
                    .put("mimeType", mimeType).put("trashed", trashed)
                    .put("modifiedTime", Instant.ofEpochMilli(modifiedTime).toString())
                    .put("size", String.valueOf(content.length));
        }
    }

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final Pattern CLAUSE =
            Pattern.compile("\\s*(\\w+)\\s*(!=|=|\\scontains\\s)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false))\\s*");

    public final List<DriveFile> files = new CopyOnWriteArrayList<>();
    /** Metadata of resumable uploads begun and not yet sent, by upload id. */
    private final Map<String, JSONObject> pendingUploads = new ConcurrentHashMap<>();
    private int lastId;
    private long lastModified;

    /** Stores a file as if uploaded at modifiedTime (ms since the epoch); returns its id. */
    public synchronized String addFile(String name, String mimeType, byte[] content, long modifiedTime) {
        String id = "file" + (++lastId);
        files.add(new DriveFile(id, name, mimeType, content, modifiedTime));
        return id;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // files.get with alt=media comes under /download, files.delete without it
        String id = path.startsWith(FILES + "/") || path.startsWith("/download" + FILES + "/")
                ? path.substring(path.indexOf(FILES) + FILES.length() + 1) : null;
        try {
            if ("GET".equals(method) && FILES.equals(path)) {
                JSONArray list = new JSONArray();
                for (DriveFile file : files) {
                    if (matches(file, query.get("q"))) {
                        list.put(file.toJson());
                    }
                }
                answerJson(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("files", list));
            } else if ("POST".equals(method) && UPLOAD.equals(path) && "resumable".equals(query.get("uploadType"))) {
                String uploadId = String.valueOf(System.nanoTime());
                pendingUploads.put(uploadId, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                exchange.getResponseHeaders().set("Location", baseUrl() + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
                answer(exchange, 200, null, null);
            } else if ("PUT".equals(method) && UPLOAD.equals(path) && pendingUploads.containsKey(query.get("upload_id"))) {
                JSONObject metadata = pendingUploads.remove(query.get("upload_id"));
                DriveFile file;
                synchronized (this) {
                    // strictly later than the previous upload, so "newest" is never a tie
                    lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
                    file = find(addFile(metadata.optString("name", "Untitled"),
                            metadata.optString("mimeType", "application/octet-stream"), body, lastModified));
                }
                answerJson(exchange, 200, file.toJson());
            } else if (id != null && find(id) == null) {
                answerJson(exchange, 404, new JSONObject().put("error",
                        new JSONObject().put("code", 404).put("message", "File not found: " + id)));
            } else if ("GET".equals(method) && id != null && "media".equals(query.get("alt"))) {
                answer(exchange, 200, find(id).mimeType, find(id).content);
            } else if ("DELETE".equals(method) && path.startsWith(FILES + "/")) {
                files.remove(find(id));
                answer(exchange, 204, null, null);
            } else {
                answer(exchange, 404, null, null);
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer(exchange, 400, null, null);
        }
    }

    private DriveFile find(String id) {
        for (DriveFile file : files) {
            if (file.id.equals(id)) {
                return file;
            }
        }
        return null;
    }

    /** True when every clause of q holds for the file (no q: all files). */
    private static boolean matches(DriveFile file, String q) {
        if (q == null) {
            return true;
        }
        for (String clause : q.split("(?i)\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches() || file.field(m.group(1)) == null) {
                throw new IllegalArgumentException("Invalid query: " + clause);
            }
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4);
            String field = file.field(m.group(1));
            if (m.group(2).equals("=") ? !field.equals(value) : m.group(2).equals("!=") ? field.equals(value)
                    // contains: a word of the field starts with the value, case aside
                    : !(" " + field.toLowerCase()).contains(" " + value.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answerJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        answer(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
