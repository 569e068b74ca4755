// Stand-in for com.zendesk.service.ErrorResponse (Zendesk Support SDK 1.x, not served): why a provider
// call failed.
package com.zendesk.service;

public interface ErrorResponse {

    String getReason();
}
