// Stand-in for com.zendesk.sdk.network.impl.DefaultSdkOptions (Zendesk Support SDK 1.x, not served).
// ZendeskHelper overrides the one option.
package com.zendesk.sdk.network.impl;

public class DefaultSdkOptions {

    public boolean overrideResourceLoadingInWebview() {
        return false;
    }
}
