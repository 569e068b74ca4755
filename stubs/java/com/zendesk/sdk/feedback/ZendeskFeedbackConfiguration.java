// Stand-in for com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration (Zendesk Support SDK 1.x, not
// served): the subject and tags a new request is created with. Only the members the app implements.
package com.zendesk.sdk.feedback;

import java.util.List;

public interface ZendeskFeedbackConfiguration {

    List<String> getTags();

    String getRequestSubject();
}
