/*
 * Keeps every inserted file in memory for a test to read through files(), sending each request by
 * method, path and uploadType to listing or inserting. A resumable upload is held as a session
 * until its bytes reach the declared total.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Drive v2 on www.googleapis.com: files list (GET /drive/v2/files?q=, evaluating clauses
 * on title, mimeType and trashed, and "'id' in parents", joined by "and") and files insert
 * (POST /drive/v2/files with metadata only, POST /upload/drive/v2/files as multipart or as a
 * resumable session finished by PUT). Needs a bearer token that has not been expired.
 */
public final class Drive {
    static final String HOST = "www.googleapis.com";

    public static final class File {
        public final String id;
        public final String title;
        public final String mimeType;
        public final List<String> parents;
        public final byte[] content;
        public volatile boolean trashed;
        final String created = Instant.now().toString();

        File(String id, String title, String mimeType, List<String> parents, byte[] content) {
            this.id = id;
            this.title = title;
            this.mimeType = mimeType;
            this.parents = parents;
            this.content = content;
        }
    }

    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*(=|!=|contains)\\s*('(?:[^'\\\\]|\\\\.)*'|true|false)");
    private static final Pattern IN_PARENTS = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");

    private final List<File> files = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> sessionData = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** Every file and folder inserted, oldest first. */
    public List<File> files() {
        return files;
    }

    void handle(Req req) throws IOException {
        if (req.liveBearer() == null) {
            error(req, 401, "Invalid Credentials");
            return;
        }
        String uploadType = req.query.get("upload_id") != null ? "session" : req.query.getOrDefault("uploadType", "");
        if (req.method.equals("GET") && req.path.equals("/drive/v2/files")) {
            list(req);
        } else if (req.method.equals("POST") && req.path.equals("/drive/v2/files")) {
            JsonObject metadata = req.jsonObject();
            if (metadata == null) {
                error(req, 400, "Invalid metadata");
            } else {
                insert(req, metadata, new byte[0]);
            }
        } else if (req.path.equals("/upload/drive/v2/files") && req.method.equals("POST") && uploadType.equals("multipart")) {
            List<Multipart.Part> parts = Multipart.parse(req.header("Content-Type"), req.body);
            JsonObject metadata = parts == null || parts.size() != 2 ? null
                    : Req.jsonObject(parts.get(0).text());
            if (metadata == null) {
                error(req, 400, "A multipart upload needs a metadata part and a media part");
            } else {
                if (!metadata.has("mimeType") && parts.get(1).headers.containsKey("content-type")) {
                    metadata.addProperty("mimeType", parts.get(1).headers.get("content-type"));
                }
                insert(req, metadata, parts.get(1).data);
            }
        } else if (req.path.equals("/upload/drive/v2/files") && req.method.equals("POST") && uploadType.equals("resumable")) {
            JsonObject metadata = req.body.length == 0 ? new JsonObject() : req.jsonObject();
            if (metadata == null) {
                error(req, 400, "Invalid metadata");
                return;
            }
            if (!metadata.has("mimeType") && req.header("X-Upload-Content-Type") != null) {
                metadata.addProperty("mimeType", req.header("X-Upload-Content-Type"));
            }
            String session = Platform.random();
            sessions.put(session, metadata);
            sessionData.put(session, new ByteArrayOutputStream());
            req.exchange.getResponseHeaders().set("Location",
                    "https://" + HOST + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + session);
            req.send(200, null, null);
        } else if (req.path.equals("/upload/drive/v2/files") && req.method.equals("PUT") && uploadType.equals("session")) {
            resume(req, req.query.get("upload_id"));
        } else {
            error(req, 404, "Not Found");
        }
    }

    /** One chunk of a resumable upload; Content-Range "bytes a-b/total" (total may be "*"). */
    private void resume(Req req, String session) throws IOException {
        ByteArrayOutputStream data = sessionData.get(session);
        if (data == null) {
            error(req, 404, "No such upload session");
            return;
        }
        String range = req.header("Content-Range");
        Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(range == null ? "" : range);
        synchronized (data) {
            if (range != null && (!m.matches() || (m.group(1) != null && Long.parseLong(m.group(1)) != data.size()))) {
                error(req, 400, "Bad Content-Range " + range);
                return;
            }
            data.write(req.body);
            boolean complete = range == null || (!m.group(3).equals("*") && Long.parseLong(m.group(3)) == data.size());
            if (!complete) {
                if (data.size() > 0) {
                    req.exchange.getResponseHeaders().set("Range", "bytes=0-" + (data.size() - 1));
                }
                req.send(308, null, null);
                return;
            }
        }
        sessionData.remove(session);
        insert(req, sessions.remove(session), data.toByteArray());
    }

    private void insert(Req req, JsonObject metadata, byte[] content) throws IOException {
        List<String> parents = new ArrayList<>();
        if (metadata.has("parents") && metadata.get("parents").isJsonArray()) {
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                if (parent.isJsonObject() && parent.getAsJsonObject().has("id")) {
                    parents.add(parent.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        if (parents.isEmpty()) {
            // Drive reports the root folder by its own id, not by the alias "root" that is stored
            // and returned here.
            parents.add("root");
        }
        String title = EmailRelay.string(metadata, "title");
        File file = new File("file-" + ids.incrementAndGet(), title == null ? "Untitled" : title,
                EmailRelay.string(metadata, "mimeType"), parents, content);
        files.add(file);
        req.json(200, json(file));
    }

    /**
     * Every match goes into one answer with no nextPageToken, and maxResults is ignored, whereas
     * Drive pages its list results.
     */
    private void list(Req req) throws IOException {
        String q = req.query.getOrDefault("q", "");
        List<String> clauses = new ArrayList<>();
        StringBuilder clause = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\' && quoted && i + 1 < q.length()) {
                clause.append(c).append(q.charAt(++i));
                continue;
            }
            quoted ^= c == '\'';
            if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                clauses.add(clause.toString().trim());
                clause.setLength(0);
                i += 4;
            } else {
                clause.append(c);
            }
        }
        if (clause.toString().trim().length() > 0) {
            clauses.add(clause.toString().trim());
        }
        JsonArray items = new JsonArray();
        for (File file : files) {
            boolean match = true;
            for (String c : clauses) {
                Matcher in = IN_PARENTS.matcher(c);
                Matcher m = CLAUSE.matcher(c);
                if (in.matches()) {
                    match &= file.parents.contains(unquote(in.group(1)));
                } else if (m.matches() && (m.group(1).equals("title") || m.group(1).equals("mimeType") || m.group(1).equals("trashed"))) {
                    String actual = m.group(1).equals("title") ? file.title
                            : m.group(1).equals("mimeType") ? file.mimeType : String.valueOf(file.trashed);
                    String wanted = m.group(3).startsWith("'") ? unquote(m.group(3).substring(1, m.group(3).length() - 1)) : m.group(3);
                    match &= m.group(2).equals("=") ? wanted.equals(actual)
                            : m.group(2).equals("!=") ? !wanted.equals(actual)
                            : actual != null && actual.toLowerCase().contains(wanted.toLowerCase());
                } else {
                    // A clause joined by "or", negated with "not", or on any other field is
                    // refused with 400 here, though Drive's query language accepts them.
                    error(req, 400, "Invalid query: " + c);
                    return;
                }
            }
            if (match) {
                items.add(json(file));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.add("items", items);
        req.json(200, answer);
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    /**
     * Only part of Drive's file resource comes back (no etag, modifiedDate, md5Checksum or
     * downloadUrl), and a folder gets a fileSize of "0" where Drive leaves that field out.
     */
    private static JsonObject json(File file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("title", file.title);
        json.addProperty("mimeType", file.mimeType);
        json.addProperty("createdDate", file.created);
        json.addProperty("fileSize", String.valueOf(file.content.length));
        JsonArray parents = new JsonArray();
        for (String id : file.parents) {
            JsonObject parent = new JsonObject();
            parent.addProperty("kind", "drive#parentReference");
            parent.addProperty("id", id);
            parents.add(parent);
        }
        json.add("parents", parents);
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", file.trashed);
        json.add("labels", labels);
        return json;
    }

    /**
     * Drive's error body also carries an errors array with domain and reason; this one has only
     * code and message.
     */
    private static void error(Req req, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        req.json(code, answer);
    }
}
