package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for HockeyApp's crash upload, as HockeySDK's CrashManager sends it: a form POST to
 * /api/2/apps/{app id}/crashes/ with the raw stack trace, user, contact, description and SDK
 * fields. It keeps each report and answers 201 Created, after which the SDK deletes its file.
 */
public final class Hockey {
    static final String HOST = "sdk.hockeyapp.net";
    private static final Pattern CRASHES = Pattern.compile("/api/2/apps/([0-9a-f]{32})/crashes/?");

    public static final class Crash {
        public final String appId;
        /** The form fields as received: raw, userID, contact, description, sdk, sdk_version. */
        public final Map<String, String> fields;

        Crash(String appId, Map<String, String> fields) {
            this.appId = appId;
            this.fields = fields;
        }
    }

    private final List<Crash> crashes = new CopyOnWriteArrayList<>();

    public List<Crash> crashes() {
        return crashes;
    }

    void handle(Req req) throws IOException {
        Matcher app = CRASHES.matcher(req.path);
        if (!req.method.equals("POST") || !app.matches()) {
            req.error(404, "Not Found");
            return;
        }
        Map<String, String> fields = Req.form(req.text());
        if (fields.getOrDefault("raw", "").trim().isEmpty()) {
            req.error(422, "raw is required");
            return;
        }
        crashes.add(new Crash(app.group(1), fields));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", crashes.size());
        answer.addProperty("status", "created");
        req.json(201, answer);
    }
}
