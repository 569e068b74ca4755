/*
 * Routes each call by host and path once the bearer token is checked, and answers the account call
 * with one fixed account. An upload resolves add, overwrite and autorename against the lower-cased
 * path map under a single lock, then stores the body.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Dropbox API v2 as dropbox-core-sdk 2.1.2 calls it: users/get_current_account and
 * auth/token/revoke on api.dropboxapi.com, files/upload on content.dropboxapi.com. Any bearer
 * token that has not been revoked or expired is the one account's; files are kept by path.
 */
public final class Dropbox {
    public static final String DISPLAY_NAME = "Jo Writer";

    public static final class File {
        public final String id;
        public final String path;
        public final byte[] data;
        final String rev;
        final String modified;

        File(String id, String path, byte[] data, String rev) {
            this.id = id;
            this.path = path;
            this.data = data;
            this.rev = rev;
            this.modified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        }
    }

    /** Files by lower-case path, as Dropbox paths ignore case. */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final AtomicInteger revs = new AtomicInteger(0x100000);

    /** The stored files by lower-case path. */
    public Map<String, File> files() {
        return files;
    }

    void handle(Req req) throws IOException {
        String token = req.liveBearer();
        if (token == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error_summary", "invalid_access_token/");
            error.add("error", tag("invalid_access_token"));
            req.json(401, error);
            return;
        }
        String endpoint = req.host + req.path;
        if (req.method.equals("POST") && endpoint.equals("api.dropboxapi.com/2/users/get_current_account")) {
            JsonObject name = new JsonObject();
            name.addProperty("given_name", "Jo");
            name.addProperty("surname", "Writer");
            name.addProperty("familiar_name", "Jo");
            name.addProperty("display_name", DISPLAY_NAME);
            name.addProperty("abbreviated_name", "JW");
            JsonObject account = new JsonObject();
            account.addProperty("account_id", "dbid:AAStandInAccount0000000000000000000");
            account.add("name", name);
            account.addProperty("email", Platform.MEMBER_EMAIL);
            account.addProperty("email_verified", true);
            account.addProperty("disabled", false);
            account.addProperty("locale", "en");
            account.addProperty("referral_link", "https://db.tt/standin");
            account.addProperty("is_paired", false);
            account.add("account_type", tag("basic"));
            req.json(200, account);
        } else if (req.method.equals("POST") && endpoint.equals("api.dropboxapi.com/2/auth/token/revoke")) {
            Standin.expire(token);
            req.send(200, "application/json", "null".getBytes("UTF-8"));
        } else if (req.method.equals("POST") && endpoint.equals("content.dropboxapi.com/2/files/upload")) {
            upload(req);
        } else {
            req.send(404, "text/plain", ("Unknown API function: " + req.path).getBytes("UTF-8"));
        }
    }

    private void upload(Req req) throws IOException {
        JsonObject arg;
        try {
            arg = new com.google.gson.JsonParser().parse(req.header("Dropbox-API-Arg")).getAsJsonObject();
        } catch (RuntimeException e) {
            req.send(400, "text/plain", "Error in call to API function \"files/upload\": bad Dropbox-API-Arg".getBytes("UTF-8"));
            return;
        }
        String path = EmailRelay.string(arg, "path");
        JsonElement modeElement = arg.get("mode");
        String mode = modeElement == null ? "add"
                : modeElement.isJsonObject() ? EmailRelay.string(modeElement.getAsJsonObject(), ".tag") : modeElement.getAsString();
        boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
        if (path == null || !path.matches("/.*[^/]")) {
            uploadError(req, "malformed_path", null);
            return;
        }
        synchronized (files) {
            if (files.containsKey(path.toLowerCase()) && "add".equals(mode) && autorename) {
                int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
                String renamed = path;
                for (int n = 1; files.containsKey(renamed.toLowerCase()); n++) {
                    renamed = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
                }
                path = renamed;
            }
            if (files.containsKey(path.toLowerCase()) && !"overwrite".equals(mode)) {
                uploadError(req, "conflict", "file");
                return;
            }
            // Only add and overwrite are taken here; the update mode, which Dropbox accepts with a
            // rev to replace, gets a 400 in this stub.
            if (!"add".equals(mode) && !"overwrite".equals(mode)) {
                req.send(400, "text/plain", ("Error in call to API function \"files/upload\": unsupported mode " + mode).getBytes("UTF-8"));
                return;
            }
            File file = new File("id:standin" + revs.get(), path, req.body, Integer.toHexString(revs.incrementAndGet()) + "000");
            files.put(path.toLowerCase(), file);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
            metadata.addProperty("id", file.id);
            // Both times are the server's own: a client_modified given in Dropbox-API-Arg is
            // ignored here, though Dropbox stores and returns it.
            metadata.addProperty("client_modified", file.modified);
            metadata.addProperty("server_modified", file.modified);
            metadata.addProperty("rev", file.rev);
            metadata.addProperty("size", file.data.length);
            metadata.addProperty("path_lower", path.toLowerCase());
            metadata.addProperty("path_display", path);
            req.json(200, metadata);
        }
    }

    /** A 409 with an UploadError "path" whose WriteError is reason (with its conflict kind). */
    private static void uploadError(Req req, String reason, String conflict) throws IOException {
        JsonObject writeError = tag(reason);
        if (conflict != null) {
            writeError.addProperty(reason, conflict);
        }
        JsonObject error = tag("path");
        error.add("reason", writeError);
        error.addProperty("upload_session_id", Platform.random());
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", "path/" + reason + "/" + (conflict != null ? conflict + "/" : ""));
        body.add("error", error);
        req.json(409, body);
    }

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }
}
