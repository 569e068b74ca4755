package com.lorroza.android.note.external;

import com.lorroza.android.squarespaceapi.AuthenticationClient;
import com.lorroza.android.squarespaceapi.ClientDepot;
import com.lorroza.android.squarespaceapi.ContentClient;
import com.lorroza.android.tracker.NoteEventTracker;

/*
 * This class holds instances of all clients needed by a Note Server
 */
public class ClientsDepot {


    private AuthenticationClient authClient;
    private boolean initialized;
    private static ClientsDepot instance;
    private ContentClient contentClient;
    private NoteEventTracker tracker;

    private ClientsDepot() {}

    /**
     * Creates the single instance on first use. It is synchronized so that two threads calling at
     * the same time still get the same object.
     */
    public static synchronized ClientsDepot get() {
        if (instance == null) {
            instance = new ClientsDepot();
        }
        return instance;
    }

    /**
     * This may run only once, and a second call throws even if it passes the same arguments. The
     * getters return null until it has run.
     */
    public synchronized void initialize(ClientDepot clientDepot, NoteEventTracker tracker) {
        if (initialized) {
            throw new IllegalStateException("Already initialized!");
        }

        this.authClient = clientDepot.authenticationClient;
        this.contentClient = clientDepot.contentClient;
        this.tracker = tracker;
        initialized = true;
    }

    public AuthenticationClient getAuthClient() {
        return authClient;
    }

    public ContentClient getContentClient() {
        return contentClient;
    }

    public NoteEventTracker getEventTracker() { return tracker; }
}
