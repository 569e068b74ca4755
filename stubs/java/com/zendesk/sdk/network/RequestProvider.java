// Stand-in for com.zendesk.sdk.network.RequestProvider (Zendesk Support SDK 1.x, not served). There is
// no Zendesk server: a created request gets the configured custom fields and the user's email, is kept
// in memory (the stand-in "my tickets" screen lists it, a test can read it), and the callback is
// answered on the main thread.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestProvider {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CreateRequest> requests = new CopyOnWriteArrayList<>();

    public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final ZendeskConfig config = ZendeskConfig.INSTANCE;
                if (!config.isAuthenticationAvailable()) {
                    if (callback != null) {
                        callback.onError(new ErrorResponse() {
                            @Override
                            public String getReason() {
                                return "The SDK is not initialized or has no identity";
                            }
                        });
                    }
                    return;
                }
                final AnonymousIdentity identity = config.getIdentity();
                request.setId(String.valueOf(requests.size() + 1));
                request.setEmail(identity.getEmail());
                request.setCustomFields(config.getCustomFields());
                requests.add(request);
                if (callback != null) {
                    callback.onSuccess(request);
                }
            }
        });
    }

    /** The requests created so far, oldest first. */
    public List<CreateRequest> getCreatedRequests() {
        return requests;
    }
}
