package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Part of the stand-in server (see Standin): one request, read in full, with the ways to answer it. */
final class Req {
    static final Gson GSON = new Gson();

    final HttpExchange exchange;
    final String method;
    final String host;
    final String path;
    final Map<String, String> query;
    final byte[] body;

    Req(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        this.host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = form(exchange.getRequestURI().getRawQuery());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        // The Google client gzips what it sends.
        this.body = "gzip".equalsIgnoreCase(header("Content-Encoding")) && raw.length > 0
                ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw;
    }

    /** Decodes a query string or a form body. */
    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    List<String> headers(String name) {
        List<String> values = exchange.getRequestHeaders().get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** The credentials of the first Authorization header of this scheme ("Bearer", "Basic"), or null. */
    String credentials(String scheme) {
        for (String value : headers("Authorization")) {
            if (value.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
                return value.substring(scheme.length() + 1).trim();
            }
        }
        return null;
    }

    /** A bearer token that no service has been told is expired, or null. */
    String liveBearer() {
        String token = credentials("Bearer");
        return token == null || token.isEmpty() || Standin.isExpired(token) ? null : token;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or null when it is not one. */
    JsonObject jsonObject() {
        return jsonObject(text());
    }

    /** The text as a JSON object, or null when it is not one. */
    static JsonObject jsonObject(String text) {
        try {
            JsonElement element = new JsonParser().parse(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    void json(int status, Object value) throws IOException {
        String json = value instanceof JsonElement ? value.toString() : GSON.toJson(value);
        send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        json(status, error);
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        send(exchange, status, contentType, data);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (data == null || data.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The value of a named parameter of a header such as Content-Type or Content-Disposition. */
    static String parameter(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                String value = p.substring(name.length() + 1).trim();
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }
}
