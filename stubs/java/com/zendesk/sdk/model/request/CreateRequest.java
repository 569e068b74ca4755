// Stand-in for com.zendesk.sdk.model.request.CreateRequest (Zendesk Support SDK 1.x, not served): a new
// support request as the contact-us screen fills it in; the stand-in RequestProvider adds the id, the
// user's email and the custom fields.
package com.zendesk.sdk.model.request;

import java.util.List;

public class CreateRequest {

    private String id;
    private String subject;
    private String description;
    private List<String> tags;
    private String email;
    private List<CustomField> customFields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }
}
