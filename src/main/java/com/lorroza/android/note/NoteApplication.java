/*
 * Runs once per process start and sets up the app-wide singletons before any screen uses them.
 * Preferences come first because later steps read them. ExternalDepot must be initialized before
 * the tracker is built, because its client depot supplies the retrofitter that the TrackingClient
 * uses.
 */
package com.lorroza.android.note;

import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lorroza.android.note.db.DatabaseHelper;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.internal.InternalDepot;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.squarespaceapi.PostForge;
import com.lorroza.android.squarespaceapi.tracking.TrackingClient;
import com.lorroza.android.tracker.TrackerFactory;
import com.lorroza.android.zendesk.ZendeskHelper;

import java.util.Collections;
import java.util.UUID;

/**
 * Starts the app's parts in the order they need each other: preferences, database, local depots,
 * API clients, services, then event tracking and the help centre.
 */
public class NoteApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceAccessor prefs = PreferenceAccessor.getInstance();
        // InternalDepot takes the shared accessor when it is built, so the preferences are set up
        // before it.
        prefs.initialize(PreferenceManager.getDefaultSharedPreferences(this));
        // The depot initializers throw on a second call, and onCreate runs once per process, so
        // each runs exactly once.
        DaoDepot.initialize(new DatabaseHelper(this));
        InternalDepot.initialize(this);
        ExternalDepot.get().initialize(this);
        PostForge.initialize(this);
        ServiceDepot.getInstance().initialize(this);

        // The installation id is created on the first start and stored, so every later start
        // reports the same UUID to tracking.
        if (prefs.getSquarespaceInstallationId() == null) {
            prefs.setSquarespaceInstallationId(UUID.randomUUID().toString());
        }
        TrackerFactory.initialize(this,
                new TrackingClient(ExternalDepot.get().getClientDepot().getRetrofitter()),
                prefs.getSquarespaceInstallationId(), true);

        // The device string is the manufacturer and model joined by a space, and the OS string is
        // "Android " plus the release name.
        ZendeskHelper.setupZendesk(this, getString(R.string.app_name), Build.MANUFACTURER + " " + Build.MODEL,
                "Android " + Build.VERSION.RELEASE, getString(R.string.zendesk_url), getString(R.string.zendesk_app_id),
                getString(R.string.zendesk_oauth_client_id), getString(R.string.zendesk_request_subject),
                Collections.singletonList("android"));
    }
}
