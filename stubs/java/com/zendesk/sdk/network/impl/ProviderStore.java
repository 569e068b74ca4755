// Stand-in for com.zendesk.sdk.network.impl.ProviderStore (Zendesk Support SDK 1.x, not served), reached
// through ZendeskConfig.INSTANCE.provider(). Only the request provider, which the contact-us screen uses.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;

public class ProviderStore {

    private final RequestProvider requestProvider = new RequestProvider();

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}
