// Stand-in for com.zendesk.service.ZendeskCallback (Zendesk Support SDK 1.x, not served): the answer
// to a provider call, delivered on the main thread.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
