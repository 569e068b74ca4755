/*
 * Configures the Zendesk SDK through static methods and holds the feedback configuration that
 * supplies the ticket subject and tags. setupZendesk initialises the shared ZendeskConfig,
 * installs SDK options, turns on SDK logging, builds the feedback configuration and attaches app,
 * hardware and OS details as ticket custom fields. setupUserAuth and resetAuth set or clear the
 * user identity on that same shared instance. The feedback configuration lives in one static field
 * that setupZendesk and the public setter both overwrite, and the getter returns null until either
 * has run.
 */
package com.lorroza.android.zendesk;

import android.content.Context;
import android.util.Log;

import com.lorroza.android.commons.util.Logger;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.DefaultSdkOptions;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Arrays;
import java.util.List;

public class ZendeskHelper {

    // Custom field ids for the Zendesk "Mobile" custom fields.
    private static final long MOBILE_APP = 59994287L;
    private static final long MOBILE_HW = 59994307L;
    private static final long MOBILE_OS = 59994467L;
    private static final long MOBILE_OTHER = 60390488L;

    /**
     * Shared by every caller; whichever of setupZendesk or setZendeskFeedbackConfiguration wrote
     * last decides what the getter returns.
     */
    private static ZendeskFeedbackConfiguration zendeskFeedbackConfiguration;

    private static final Logger LOG = new Logger(ZendeskHelper.class);

    public static void setupZendesk(final Context context,
                                    final String appString,
                                    final String appHWString,
                                    final String appOSString,
                                    final String zendeskUrl,
                                    final String applicationId,
                                    final String oauthClientId,
                                    final String requestSubject,
                                    final List<String> tags
                                    ) {
        // The URL, application id and OAuth client id are passed to the SDK singleton unchanged;
        // the options, custom fields and identity set in this class all go to this same instance.
        ZendeskConfig.INSTANCE.init(context, zendeskUrl, applicationId, oauthClientId);
        ZendeskConfig.INSTANCE.setSdkOptions(new CustomSdkOptions());

        // Turns on the SDK logging.
        com.zendesk.logger.Logger.setLoggable(true);

        // The subject and tag list are stored by reference, so later changes to the caller's list
        // show through getTags.
        zendeskFeedbackConfiguration = new SimpleBaseZendeskFeedbackConfiguration(requestSubject, tags);

        setAppVitals(appString, appHWString, appOSString);
    }

    /**
     * Sets the custom fields describing the app, hardware and OS.
     */
    private static void setAppVitals(String appString, String appHWString, String appOSString) {
        // The four fields are set together as one fixed-size list, with MOBILE_OTHER always
        // carrying an empty string; any exception while building or setting them is logged under
        // the tag ZendeskHelper and swallowed, so setupZendesk still returns normally.
        try {
            final List<CustomField> fields = Arrays.asList(
                    new CustomField(MOBILE_APP, appString),
                    new CustomField(MOBILE_HW, appHWString),
                    new CustomField(MOBILE_OS, appOSString),
                    new CustomField(MOBILE_OTHER, ""));
            ZendeskConfig.INSTANCE.setCustomFields(fields);
        } catch (Exception ex) {
            Log.e("ZendeskHelper", "Init device vitals", ex);
        }
    }

    /**
     * Sets up the {@link AnonymousIdentity} for the current user.
     * @param userName  Username.
     * @param userEmail User's email.
     */
    public static void setupUserAuth(final String userName, final String userEmail) {
        // Each identifier is added only when non-null, so passing two nulls builds an identity
        // with neither a name nor an email.
        AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
        if (userName != null) {
            builder = builder.withNameIdentifier(userName);
        }
        if (userEmail != null) {
            builder = builder.withEmailIdentifier(userEmail);
        }

        ZendeskConfig.INSTANCE.setIdentity(builder.build());
    }

    /**
     * Clears any user auth stored in the identity storage.
     */
    public static void resetAuth() {
        // A failure while clearing is logged through the app Logger and not rethrown, so callers
        // cannot tell whether the data was actually cleared.
        try {
            ZendeskConfig.INSTANCE.storage().identityStorage().clearUserData();
        } catch (Exception ex) {
            LOG.error("Error clearing identity data", ex);
        }
    }


    /**
     * @return The current {@link ZendeskFeedbackConfiguration}.
     */
    public static ZendeskFeedbackConfiguration getZendeskFeedbackConfiguration() {
        return ZendeskHelper.zendeskFeedbackConfiguration;
    }

    public static void setZendeskFeedbackConfiguration(ZendeskFeedbackConfiguration zendeskFeedbackConfiguration) {
        ZendeskHelper.zendeskFeedbackConfiguration = zendeskFeedbackConfiguration;
    }

    /**
     * Overrides the resource loading in the help center {@link android.webkit.WebView}.
     */
    private static final class CustomSdkOptions extends DefaultSdkOptions {
        /**
         * Only this method is overridden, so every other option keeps the DefaultSdkOptions
         * behaviour.
         */
        @Override
        public boolean overrideResourceLoadingInWebview() {
            return true;
        }
    }


    /**
     * Public so callers can build one with their own subject and tags and pass it to
     * setZendeskFeedbackConfiguration; both getters return the constructor values as given,
     * including null.
     */
    public static final class SimpleBaseZendeskFeedbackConfiguration extends BaseZendeskFeedbackConfiguration {

        private final String requestSubject;
        private final List<String> ticketTags;

        public SimpleBaseZendeskFeedbackConfiguration(final String requestSubject, final List<String> ticketTags) {
            this.requestSubject = requestSubject;
            this.ticketTags = ticketTags;
        }

        @Override
        public String getRequestSubject() {
            return requestSubject;
        }

        @Override
        public List<String> getTags() {
            return ticketTags;
        }
    }
}
