// Stand-in for com.zendesk.sdk.support.ContactUsButtonVisibility (Zendesk Support SDK 1.x, not served).
// Only the constant the app uses: SupportActivity leaves out its contact item for OFF.
package com.zendesk.sdk.support;

public enum ContactUsButtonVisibility {
    OFF
}
