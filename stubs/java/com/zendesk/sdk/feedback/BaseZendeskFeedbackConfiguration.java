// Stand-in for com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration (Zendesk Support SDK 1.x, not
// served). ZendeskHelper's configuration extends it.
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
}
