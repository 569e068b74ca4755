/*
 * Routes each request by method and path, and takes the site identifier from the host's first
 * label when the host has more than two dot-separated labels. Authorization stores a grant under a
 * random code and redirects with that code and the state. The token exchange then removes the
 * grant, so a code works once, and issues a token only when the Basic client id, the redirect URI
 * and the SHA-256 of the verifier all match. The event endpoints need no token, and a batch is
 * kept whole or not at all. Every other path needs a live bearer token from that set, and the site
 * endpoints also need a known identifier. Uploaded images and saved posts take their ids from one
 * shared counter and are kept in lists that tests read back.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the blog/website platform API, for any host not taken by another service: {identifier}.{domain}
 * (oauth., login., www., a site's identifier, or the bare domain). It holds one member with three
 * websites: "mysite" and "mytravels" with two blogs each, and "mycover", a cover page. Sign-in is an
 * OAuth code flow with PKCE: the authorize URL stands in for the sign-in page and redirects at once
 * with a code.
 */
public final class Platform {
    public static final String MEMBER_ID = "member-1";
    public static final String MEMBER_EMAIL = "jo.writer@example.com";
    public static final String MEMBER_NAME = "Jo Writer";

    public static final class Website {
        public final String id;
        public final String identifier;
        public final String title;
        /** 1 website, 2 cover page (Site.SiteType). */
        public final int type;
        public final List<Blog> blogs;

        Website(String id, String identifier, String title, int type, Blog... blogs) {
            this.id = id;
            this.identifier = identifier;
            this.title = title;
            this.type = type;
            this.blogs = Arrays.asList(blogs);
        }
    }

    public static final class Blog {
        public final String id;
        public final String title;
        public final String urlId;

        Blog(String id, String title, String urlId) {
            this.id = id;
            this.title = title;
            this.urlId = urlId;
        }
    }

    public static final class Image {
        public final String id;
        public final String website;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Image(String id, String website, String fileName, String contentType, byte[] data) {
            this.id = id;
            this.website = website;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static final class Post {
        public final String id;
        public final String website;
        public final String blogId;
        /** The request as received. */
        public final JsonObject json;

        Post(String id, String website, String blogId, JsonObject json) {
            this.id = id;
            this.website = website;
            this.blogId = blogId;
            this.json = json;
        }

        public String title() {
            return EmailRelay.string(json, "title");
        }

        /** 1 published, 4 draft. */
        public int workflowState() {
            return json.has("workflowState") ? json.get("workflowState").getAsInt() : 0;
        }

        /** The post body, a JSON object, as text. */
        public String body() {
            return json.get("body").toString();
        }
    }

    public static final class Event {
        /** The host's identifier the event was posted to ("www", a site, or "" for the bare domain). */
        public final String identifier;
        public final String event;
        public final long t;
        public final String data;

        Event(String identifier, String event, long t, String data) {
            this.identifier = identifier;
            this.event = event;
            this.t = t;
            this.data = data;
        }
    }

    private static final class Grant {
        final String clientId;
        final String redirectUri;
        final String challenge;

        Grant(String clientId, String redirectUri, String challenge) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
        }
    }

    private static final Pattern TEXT_POSTS = Pattern.compile("/api/2/content/blogs/([^/]+)/text-posts");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<Website> websites = Arrays.asList(
            new Website("website-1", "mysite", "My Site", 1,
                    new Blog("blog-1", "Journal", "journal"), new Blog("blog-2", "News", "news")),
            new Website("website-2", "mycover", "My Cover Page", 2,
                    new Blog("blog-3", "Updates", "updates")),
            new Website("website-3", "mytravels", "My Travels", 1,
                    new Blog("blog-4", "Trips", "trips"), new Blog("blog-5", "Gear", "gear")));
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Image> images = new CopyOnWriteArrayList<>();
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** While set, the member's website list holds only its cover page. */
    private volatile boolean coverPageOnly;
    private volatile int eventsRefusedWith;

    public List<Website> websites() {
        return websites;
    }

    public List<Image> images() {
        return images;
    }

    public List<Post> posts() {
        return posts;
    }

    public List<Event> events() {
        return events;
    }

    /** A test's switch: the tracking endpoints answer this status (e.g. 503, 400) and keep nothing; 0 accepts again. */
    public void refuseEvents(int status) {
        eventsRefusedWith = status;
    }

    public void setCoverPageOnly(boolean coverPageOnly) {
        this.coverPageOnly = coverPageOnly;
    }

    /** Tokens handed out and not deleted. */
    public Set<String> tokens() {
        return tokens;
    }

    void handle(Req req) throws IOException {
        String p = req.path;
        String identifier = req.host.split("\\.").length > 2 ? req.host.substring(0, req.host.indexOf('.')) : "";
        if (req.method.equals("GET") && p.equals("/api/1/login/oauth/provider/authorize")) {
            authorize(req);
        } else if (req.method.equals("POST") && p.equals("/api/1/login/oauth/provider/tokens")) {
            token(req);
        } else if (req.method.equals("POST") && p.startsWith("/api/2/events/RecordEvent") && eventsRefusedWith != 0) {
            req.error(eventsRefusedWith, "Tracking endpoint switched to refuse");
        } else if (req.method.equals("POST") && p.equals("/api/2/events/RecordEvents")) {
            recordEvents(req, identifier);
        } else if (req.method.equals("POST") && p.equals("/api/2/events/RecordEvent")) {
            Map<String, String> form = Req.form(req.text());
            if (form.get("event") == null || !form.getOrDefault("t", "0").matches("\\d+")) {
                req.error(400, "event and t are required");
                return;
            }
            events.add(new Event(identifier, form.get("event"), Long.parseLong(form.getOrDefault("t", "0")), form.get("data")));
            success(req);
        } else {
            String token = req.liveBearer();
            if (token == null || !tokens.contains(token)) {
                req.error(401, "Authentication required");
                return;
            }
            signedIn(req, token, identifier);
        }
    }

    private void signedIn(Req req, String token, String identifier) throws IOException {
        String p = req.path;
        String domain = req.host.split("\\.").length > 2 ? req.host.substring(req.host.indexOf('.') + 1) : req.host;
        Website website = null;
        for (Website w : websites) {
            if (w.identifier.equals(identifier)) {
                website = w;
            }
        }
        Matcher textPosts = TEXT_POSTS.matcher(p);
        if (req.method.equals("DELETE") && p.equals("/api/1/login/current-token")) {
            tokens.remove(token);
            req.send(204, null, null);
        } else if (req.method.equals("GET") && p.equals("/api/2/auth/CheckAuthentication")) {
            JsonObject member = new JsonObject();
            member.addProperty("id", MEMBER_ID);
            member.addProperty("email", MEMBER_EMAIL);
            member.addProperty("displayName", MEMBER_NAME);
            member.addProperty("avatarAssetUrl", "https://www.gravatar.com/avatar/" + Gravatar.md5(MEMBER_EMAIL));
            member.addProperty("createdOn", 1500000000000L);
            JsonObject answer = new JsonObject();
            answer.add("member", member);
            req.json(200, answer);
        } else if (req.method.equals("GET") && p.equals("/api/2/mobile/websites")) {
            JsonArray results = new JsonArray();
            for (Website w : websites) {
                if (coverPageOnly && w.type != 2) {
                    continue;
                }
                JsonObject site = new JsonObject();
                site.addProperty("id", w.id);
                site.addProperty("identifier", w.identifier);
                site.addProperty("siteTitle", w.title);
                site.addProperty("primaryDomain", w.identifier + "." + domain);
                site.addProperty("authenticUrl", "https://" + w.identifier + "." + domain);
                site.addProperty("siteStatus", 8);
                site.addProperty("websiteType", w.type);
                site.addProperty("createdOn", 1500000000000L);
                site.addProperty("lastLogin", System.currentTimeMillis());
                results.add(site);
            }
            JsonObject answer = new JsonObject();
            answer.add("results", results);
            req.json(200, answer);
        } else if (website == null) {
            req.error(404, "No such website or endpoint");
        } else if (req.method.equals("GET") && p.equals("/api/2/content-collections/blogs")) {
            JsonObject blogs = new JsonObject();
            for (Blog b : website.blogs) {
                JsonObject blog = new JsonObject();
                blog.addProperty("id", b.id);
                blog.addProperty("websiteId", website.id);
                blog.addProperty("navigationTitle", b.title);
                blog.addProperty("enabled", true);
                blog.addProperty("typeName", "blog");
                blog.addProperty("commentCount", 0);
                blog.addProperty("urlId", b.urlId);
                blog.addProperty("isDemoContent", false);
                blogs.add(b.id, blog);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("commentsEnabled", true);
            answer.addProperty("commentsEnabledByDefault", true);
            answer.addProperty("markdownMode", false);
            answer.add("blogs", blogs);
            req.json(200, answer);
        } else if (req.method.equals("POST") && p.equals("/api/2/uploads/images")) {
            uploadImage(req, website);
        } else if (req.method.equals("POST") && textPosts.matches()) {
            savePost(req, website, textPosts.group(1));
        } else {
            req.error(404, "No such endpoint");
        }
    }

    private void authorize(Req req) throws IOException {
        String clientId = req.query.get("client_id");
        String redirectUri = req.query.get("redirect_uri");
        String state = req.query.get("state");
        String challenge = req.query.get("code_challenge");
        if (isBlank(clientId) || isBlank(redirectUri) || isBlank(state) || isBlank(challenge)) {
            req.error(400, "client_id, redirect_uri, state and code_challenge are required");
            return;
        }
        String code = random();
        grants.put(code, new Grant(clientId, redirectUri, challenge));
        req.exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + state);
        req.send(302, null, null);
    }

    private void token(Req req) throws IOException {
        String basic = req.credentials("Basic");
        String client = null;
        try {
            client = basic == null ? null : new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            client = null;
        }
        JsonObject json = req.jsonObject();
        if (client == null || !client.contains(":")) {
            req.error(401, "Client authentication required");
            return;
        }
        if (json == null) {
            req.error(400, "invalid_request");
            return;
        }
        String code = EmailRelay.string(json, "code");
        String verifier = EmailRelay.string(json, "code_verifier");
        Grant grant = code == null ? null : grants.remove(code);
        if (grant == null || verifier == null
                || !grant.clientId.equals(client.substring(0, client.indexOf(':')))
                || !grant.redirectUri.equals(EmailRelay.string(json, "redirect_uri"))
                || !grant.challenge.equals(s256(verifier))) {
            req.error(400, "invalid_grant");
            return;
        }
        String token = random();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        req.json(200, answer);
    }

    private void recordEvents(Req req, String identifier) throws IOException {
        List<Event> batch = new ArrayList<>();
        try {
            for (JsonElement element : new com.google.gson.JsonParser().parse(req.text()).getAsJsonArray()) {
                JsonObject event = element.getAsJsonObject();
                batch.add(new Event(identifier, event.get("event").getAsString(), event.get("t").getAsLong(),
                        EmailRelay.string(event, "data")));
            }
        } catch (RuntimeException e) {
            req.error(400, "The body must be a list of events with event and t");
            return;
        }
        events.addAll(batch);
        success(req);
    }

    private void uploadImage(Req req, Website website) throws IOException {
        List<Multipart.Part> parts = Multipart.parse(req.header("Content-Type"), req.body);
        Multipart.Part file = null;
        String fileName = null;
        String fileSize = null;
        for (Multipart.Part part : parts == null ? new ArrayList<Multipart.Part>() : parts) {
            if ("Filedata".equals(part.name())) {
                file = part;
            } else if ("fileName".equals(part.name())) {
                fileName = part.text().replace("\"", "");
            } else if ("fileSize".equals(part.name())) {
                fileSize = part.text().replace("\"", "").trim();
            }
        }
        if (file == null || file.data.length == 0) {
            req.error(400, "Filedata is required");
            return;
        }
        if (fileSize != null && !fileSize.equals(String.valueOf(file.data.length))) {
            req.error(400, "fileSize " + fileSize + " does not match " + file.data.length + " bytes");
            return;
        }
        Image image = new Image("image-" + ids.incrementAndGet(), website.identifier,
                fileName != null ? fileName : file.fileName(), file.headers.get("content-type"), file.data);
        images.add(image);
        JsonObject media = new JsonObject();
        media.addProperty("id", image.id);
        media.addProperty("assetUrl", "https://" + req.host + "/s/" + image.id + "/" + image.fileName);
        JsonArray mediaList = new JsonArray();
        mediaList.add(media);
        JsonObject job = new JsonObject();
        job.addProperty("id", "job-" + image.id);
        JsonObject answer = new JsonObject();
        answer.add("media", mediaList);
        answer.add("job", job);
        req.json(200, answer);
    }

    private void savePost(Req req, Website website, String blogId) throws IOException {
        boolean known = false;
        for (Blog blog : website.blogs) {
            known |= blog.id.equals(blogId);
        }
        JsonObject json = req.jsonObject();
        if (!known) {
            req.error(404, "No blog " + blogId + " on " + website.identifier);
            return;
        }
        if (json == null || !json.has("body") || !json.get("body").isJsonObject()
                || (json.has("workflowState") && !json.get("workflowState").isJsonPrimitive())) {
            req.error(400, "A post needs a JSON object with a body object");
            return;
        }
        Post post = new Post("post-" + ids.incrementAndGet(), website.identifier, blogId, json);
        posts.add(post);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", post.id);
        answer.addProperty("collectionId", blogId);
        for (String field : new String[]{"authorId", "title", "workflowState", "publishOn"}) {
            if (json.has(field)) {
                answer.add(field, json.get(field));
            }
        }
        answer.add("body", json.get("body"));
        req.json(200, answer);
    }

    private static void success(Req req) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        req.json(200, answer);
    }

    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
