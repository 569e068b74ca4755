/*
 * The message fields are set once in the constructor and have no getters. Gson reads them by
 * reflection when EmailClient serializes the request, so the field names become the JSON keys.
 */
package com.lorroza.android.note.external.api;

import java.util.List;

/**
 * One message for the email relay, sent as JSON by EmailClient. Attachments carry their data as
 * Base64 text.
 */
public class EmailRequest {
    private final String from;
    private final String to;
    private final String replyTo;
    private final String subject;
    private final String text;
    private final String html;
    /**
     * May be null; Gson leaves null fields out of the JSON by default, so a message without
     * attachments has no attachments key.
     */
    private final List<EmailAttachment> attachments;

    public EmailRequest(String from, String to, String replyTo, String subject, String text, String html,
                        List<EmailAttachment> attachments) {
        this.from = from;
        this.to = to;
        this.replyTo = replyTo;
        this.subject = subject;
        this.text = text;
        this.html = html;
        this.attachments = attachments;
    }

    /**
     * Filled in through setters after construction; its field names become the JSON keys of each
     * attachment in the same way.
     */
    public static class EmailAttachment {
        private String fileName;
        private String contentType;
        private String data;

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        /**
         * The file's bytes as Base64 text.
         */
        public void setData(String data) {
            this.data = data;
        }
    }
}
