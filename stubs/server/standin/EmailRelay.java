package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the email relay behind EmailService.EMAIL_ENDPOINT: POST /api/messages with one JSON message
 * (as EmailClient sends it). Keeps each accepted message; answers 202 with its id, 400 when the
 * message is malformed.
 */
public final class EmailRelay {
    static final String HOST = "www.notes-app.example";

    public static final class Attachment {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Attachment(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static final class Message {
        public final String id;
        public final String from;
        public final String to;
        public final String replyTo;
        public final String subject;
        public final String text;
        public final String html;
        public final List<Attachment> attachments;

        Message(String id, JsonObject json, List<Attachment> attachments) {
            this.id = id;
            this.from = string(json, "from");
            this.to = string(json, "to");
            this.replyTo = string(json, "replyTo");
            this.subject = string(json, "subject");
            this.text = string(json, "text");
            this.html = string(json, "html");
            this.attachments = attachments;
        }
    }

    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** Every accepted message, oldest first. */
    public List<Message> messages() {
        return messages;
    }

    void handle(Req req) throws IOException {
        if (!req.method.equals("POST") || !req.path.equals("/api/messages")) {
            req.error(404, "No such endpoint");
            return;
        }
        JsonObject json = req.jsonObject();
        if (json == null) {
            req.error(400, "The body must be a JSON object");
            return;
        }
        for (String field : new String[]{"from", "to", "replyTo"}) {
            String address = string(json, field);
            if ((address != null || !field.equals("replyTo")) && !isAddress(address)) {
                req.error(400, "Invalid address in " + field + ": " + address);
                return;
            }
        }
        List<Attachment> attachments = new ArrayList<>();
        if (json.has("attachments") && !json.get("attachments").isJsonNull()) {
            if (!json.get("attachments").isJsonArray()) {
                req.error(400, "attachments must be a list");
                return;
            }
            for (JsonElement element : json.getAsJsonArray("attachments")) {
                JsonObject attachment = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                String fileName = string(attachment, "fileName");
                String data = string(attachment, "data");
                if (fileName == null || fileName.isEmpty() || data == null) {
                    req.error(400, "Each attachment needs fileName and data");
                    return;
                }
                try {
                    attachments.add(new Attachment(fileName, string(attachment, "contentType"),
                            Base64.getMimeDecoder().decode(data)));
                } catch (IllegalArgumentException e) {
                    req.error(400, "Attachment " + fileName + " is not Base64");
                    return;
                }
            }
        }
        Message message = new Message("msg-" + ids.incrementAndGet(), json, attachments);
        messages.add(message);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", message.id);
        answer.addProperty("status", "queued");
        req.json(202, answer);
    }

    private static boolean isAddress(String address) {
        return address != null && address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }
}
