/*
 * Holds one process-wide set of API clients behind get(). initialize(Application) builds a
 * ClientDepot for Environment.PRODUCTION, the EmailClient and HockeyManager, then passes the
 * ClientDepot to initialize(ClientDepot, NoteEventTracker), which takes the auth and content
 * clients from it and sets the initialized flag. The getters only return fields, so before
 * initialization they return null. getVersionMetadataClient dereferences clientDepot, so it throws
 * a NullPointerException at that point.
 */
package com.lorroza.android.note.external;

import android.app.Application;

import com.lorroza.android.apienvironments.Environment;
import com.lorroza.android.apienvironments.EnvironmentIdProvider;
import com.lorroza.android.note.R;
import com.lorroza.android.note.external.api.EmailClient;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.util.NoteEventTracker;
import com.lorroza.android.squarespaceapi.AuthenticationClient;
import com.lorroza.android.squarespaceapi.ClientDepot;
import com.lorroza.android.squarespaceapi.ContentClient;
import com.lorroza.android.squarespaceapi.GsonProvider;
import com.lorroza.android.squarespaceapi.version.VersionMetadataClient;
import com.lorroza.android.tracker.NetworkTracker;

import okhttp3.OkHttpClient;

/*
 * This class holds instances of all clients needed by a Note Server
 */
public class ExternalDepot {


    private AuthenticationClient authClient;
    private boolean initialized;
    private static ExternalDepot instance;
    /**
     * Static, so it can be read without get(). It is null until initialize(Application) has run.
     */
    private static EnvironmentIdProvider oAuthEnvironmentIdProvider;
    private ContentClient contentClient;
    private NoteEventTracker tracker;
    private ClientDepot clientDepot;
    private EmailClient emailClient;
    private HockeyManager hockeyManager;

    private ExternalDepot() {}

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ExternalDepot get() {
        if (instance == null) {
            instance = new ExternalDepot();
        }
        return instance;
    }

    /**
     * Builds the API clients for the production host (host_preferences may point them elsewhere),
     * the email client and crash reporting, then initializes the depot with them.
     */
    public synchronized void initialize(Application application) {
        String clientId = application.getString(R.string.oauth_client_id);
        // Every environment answers with the same id from R.string.oauth_client_id, so it makes no
        // difference which environment the API library asks about.
        oAuthEnvironmentIdProvider = new EnvironmentIdProvider() {
            @Override public String getLocalClientId() { return clientId; }
            @Override public String getQAClientId() { return clientId; }
            @Override public String getStageClientId() { return clientId; }
            @Override public String getProdClientId() { return clientId; }
            @Override public String getCustomClientId() { return clientId; }
        };
        Environment environment = Environment.PRODUCTION;
        ClientDepot clientDepot = ClientDepot.createClientDepot(application, environment.name(), environment.getHost(),
                environment.getScheme(), application.getString(R.string.app_name), new OkHttpClient(), null,
                NetworkTracker::track, GsonProvider.buildTypeAdapterMap());
        emailClient = new EmailClient(EmailService.EMAIL_ENDPOINT);
        hockeyManager = new HockeyManager(application);
        // This runs last, so a second call replaces emailClient, hockeyManager and the static
        // provider before the inner check throws.
        initialize(clientDepot, new NoteEventTracker());
    }

    /**
     * Only the other overload sets emailClient and hockeyManager, so they stay null when this is
     * called directly with a ready ClientDepot.
     */
    public synchronized void initialize(ClientDepot clientDepot, NoteEventTracker tracker) {
        if (initialized) {
            throw new IllegalStateException("Already initialized!");
        }

        this.clientDepot = clientDepot;
        this.authClient = clientDepot.getAuthenticationClient();
        this.contentClient = clientDepot.getContentClient();
        this.tracker = tracker;
        // The flag is set only after every assignment succeeds. If a ClientDepot getter throws,
        // the depot stays uninitialized and a later call can try again.
        initialized = true;
    }

    public AuthenticationClient getAuthClient() {
        return authClient;
    }

    public ContentClient getContentClient() {
        return contentClient;
    }

    public NoteEventTracker getEventTracker() { return tracker; }

    public ClientDepot getClientDepot() {
        return clientDepot;
    }

    public EmailClient getEmailClient() {
        return emailClient;
    }

    public VersionMetadataClient getVersionMetadataClient() {
        return clientDepot.getVersionMetadataClient();
    }

    public HockeyManager getHockeyManager() {
        return hockeyManager;
    }

    public static EnvironmentIdProvider getOAuthEnvironmentIdProvider() {
        return oAuthEnvironmentIdProvider;
    }
}
