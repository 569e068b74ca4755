package com.lorroza.android.note.external.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Hands messages to the email relay: one JSON POST per message to {endpoint}/api/messages.
 */
public class EmailClient {
    private static final String MESSAGES_PATH = "/api/messages";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String endpoint;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    public EmailClient(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns whether the relay accepted the message (a 2xx answer). A network failure is thrown.
     */
    public boolean sendEmail(String from, String to, String replyTo, String subject, String text, String html,
                             List<EmailRequest.EmailAttachment> attachments) throws IOException {
        EmailRequest email = new EmailRequest(from, to, replyTo, subject, text, html, attachments);
        Request request = new Request.Builder()
                .url(endpoint + MESSAGES_PATH)
                .post(RequestBody.create(JSON, gson.toJson(email)))
                .build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            return response.isSuccessful();
        }
    }
}
