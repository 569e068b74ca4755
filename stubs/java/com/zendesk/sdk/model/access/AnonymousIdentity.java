// Stand-in for com.zendesk.sdk.model.access.AnonymousIdentity (Zendesk Support SDK 1.x, not served).
// Only the members ZendeskHelper calls, plus getters a test can read.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity {

    private final String name;
    private final String email;

    private AnonymousIdentity(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public static class Builder {

        private String name;
        private String email;

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public AnonymousIdentity build() {
            return new AnonymousIdentity(name, email);
        }
    }
}
