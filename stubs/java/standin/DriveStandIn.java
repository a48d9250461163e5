// Plain stand-in for Google Drive (a server that can't be had here): a small working Drive v3
// service on loopback with only the requests GoogleDriveSyncAdapter sends. The "sync" setting
// "driveUrl" points the adapter at url(). Files live in memory; every change is logged, and a
// changes token is a position in that log. write/read/rename/trash act as another device would.
package standin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.StartPageToken;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveStandIn {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern CLAUSE = Pattern.compile("'([^']*)' in parents|(\\w+)(!?=)'?([^']*?)'?");

    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, File> uploads = new HashMap<>();
    private final Map<String, String> uploadTargets = new HashMap<>();
    private HttpServer server;
    private int nextId;

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Content of the named file in the sync folder, null when there is none. */
    public synchronized byte[] read(String name) {
        File file = find(name);
        return file == null ? null : contents.get(file.getId());
    }

    /** Writes the named file in the "MyBoy" folder, made when missing, as a new revision. */
    public synchronized void write(String name, byte[] data, long modifiedTime) {
        File file = find(name);
        if (file == null) {
            File folder = list("'root' in parents and name='MyBoy' and mimeType='" + FOLDER + "' and trashed=false").get(0);
            file = create(new File().setName(name).setParents(Collections.singletonList(folder.getId())));
        }
        setContent(file, data, new File().setModifiedTime(new DateTime(modifiedTime)));
    }

    public synchronized void rename(String name, String newName) {
        update(find(name), new File().setName(newName));
    }

    public synchronized void trash(String name) {
        update(find(name), new File().setTrashed(true));
    }

    private File find(String name) {
        List<File> found = list("name='" + name + "' and mimeType!='" + FOLDER + "' and trashed=false");
        return found.isEmpty() ? null : found.get(0);
    }

    /** Answers one request; PATCH comes as POST with X-HTTP-Method-Override. */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            byte[] body = ByteStreams.toByteArray("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            String id = path.matches(".*/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
            File file = id != null ? files.get(id) : null;
            if (id != null && file == null) {
                reply(exchange, 404, error(404, "File not found: " + id));
            } else if (path.equals("/drive/v3/changes/startPageToken")) {
                reply(exchange, 200, json.toString(new StartPageToken().setStartPageToken(String.valueOf(log.size()))));
            } else if (path.equals("/drive/v3/changes")) {
                List<Change> changes = new ArrayList<>();
                // Every change since the token comes in a single page, with each file once and
                // removed always false; Drive v3 can split the list over pages with nextPageToken.
                for (String changed : new LinkedHashSet<>(log.subList(Integer.parseInt(query.get("pageToken")), log.size()))) {
                    changes.add(new Change().setFileId(changed).setRemoved(false).setFile(files.get(changed)));
                }
                reply(exchange, 200, json.toString(new ChangeList().setChanges(changes)
                        .setNewStartPageToken(String.valueOf(log.size()))));
            } else if (method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                String target = uploadTargets.remove(query.get("upload_id"));
                File metadata = uploads.remove(query.get("upload_id"));
                file = target != null ? files.get(target) : create(metadata);
                reply(exchange, 200, json.toString(setContent(file, body, metadata)));
            } else if (path.startsWith("/upload/")) {
                String upload = String.valueOf(++nextId);
                uploads.put(upload, json.fromString(new String(body, StandardCharsets.UTF_8), File.class));
                uploadTargets.put(upload, id);
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + upload);
                reply(exchange, 200, "");
            } else if (file != null && method.equals("PATCH")) {
                reply(exchange, 200, json.toString(update(file, json.fromString(new String(body, StandardCharsets.UTF_8), File.class))));
            } else if (file != null && "media".equals(query.get("alt"))) {
                exchange.sendResponseHeaders(200, contents.get(id).length == 0 ? -1 : contents.get(id).length);
                exchange.getResponseBody().write(contents.get(id));
                exchange.close();
            } else if (file != null) {
                reply(exchange, 200, json.toString(file));
            } else if (method.equals("POST")) {
                reply(exchange, 200, json.toString(create(json.fromString(new String(body, StandardCharsets.UTF_8), File.class))));
            } else {
                // Full file records are returned whatever fields parameter is sent, and never in
                // pages; Drive v3 returns only the fields asked for.
                reply(exchange, 200, json.toString(new FileList().setFiles(list(query.get("q")))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, error(500, e.toString()));
        }
    }

    /** Evaluates a query of clauses joined by "and": 'id' in parents, field=value, field!=value. */
    private List<File> list(String q) {
        List<File> found = new ArrayList<>();
        for (File file : files.values()) {
            boolean match = true;
            for (String clause : q.split(" and ")) {
                Matcher m = CLAUSE.matcher(clause.trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("Invalid query: " + clause);
                }
                match &= m.group(1) != null ? file.getParents().contains(m.group(1))
                        : String.valueOf(file.get(m.group(2))).equals(m.group(4)) == m.group(3).equals("=");
            }
            if (match) {
                found.add(file);
            }
        }
        return found;
    }

    private File create(File metadata) {
        File file = new File().setId("f" + ++nextId).setName(metadata.getName()).setTrashed(false)
                .setMimeType(metadata.getMimeType() != null ? metadata.getMimeType() : "application/octet-stream")
                .setParents(metadata.getParents() != null ? metadata.getParents() : Collections.singletonList("root"))
                .setModifiedTime(metadata.getModifiedTime() != null ? metadata.getModifiedTime() : new DateTime(System.currentTimeMillis()));
        files.put(file.getId(), file);
        contents.put(file.getId(), new byte[0]);
        log.add(file.getId());
        return file;
    }

    private File update(File file, File metadata) {
        for (Map.Entry<String, Object> field : metadata.entrySet()) {
            file.set(field.getKey(), field.getValue());
        }
        log.add(file.getId());
        return file;
    }

    private File setContent(File file, byte[] data, File metadata) {
        contents.put(file.getId(), data);
        file.setMd5Checksum(Hashing.md5().hashBytes(data).toString()).setHeadRevisionId("r" + ++nextId)
                .setModifiedTime(metadata.getModifiedTime() != null ? metadata.getModifiedTime() : new DateTime(System.currentTimeMillis()));
        return update(file, metadata);
    }

    private String error(int code, String message) throws IOException {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        return json.toString(Collections.singletonMap("error", error));
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
