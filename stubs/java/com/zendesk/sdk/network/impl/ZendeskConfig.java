// Stand-in for com.zendesk.sdk.network.impl.ZendeskConfig (Zendesk Support SDK 1.x, not served). Only
// the members the app calls. Nothing goes to a Zendesk server: the configuration, the identity and the
// custom fields are kept here, where the stand-in screens and a test can read them.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum ZendeskConfig {

    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private DefaultSdkOptions sdkOptions = new DefaultSdkOptions();
    private List<CustomField> customFields = Collections.emptyList();
    private volatile AnonymousIdentity identity;

    private final StorageStore storageStore = new StorageStore();
    private final ProviderStore providerStore = new ProviderStore();

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public boolean isInitialized() {
        return context != null && zendeskUrl != null && applicationId != null && oauthClientId != null;
    }

    /** True once the SDK is initialized and a user identity is set. */
    public boolean isAuthenticationAvailable() {
        return isInitialized() && identity != null;
    }

    public void setSdkOptions(DefaultSdkOptions sdkOptions) {
        this.sdkOptions = sdkOptions;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields != null ? new ArrayList<>(customFields) : Collections.<CustomField>emptyList();
    }

    public void setIdentity(AnonymousIdentity identity) {
        this.identity = identity;
    }

    public StorageStore storage() {
        return storageStore;
    }

    public ProviderStore provider() {
        return providerStore;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public AnonymousIdentity getIdentity() {
        return identity;
    }

    public static final class StorageStore {

        private final IdentityStorage identityStorage = new IdentityStorage();

        public IdentityStorage identityStorage() {
            return identityStorage;
        }
    }

    public static final class IdentityStorage {

        /** Forgets the user identity. */
        public void clearUserData() {
            INSTANCE.identity = null;
        }
    }
}
