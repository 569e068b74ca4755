package com.lorroza.android.note.service;

import android.content.Context;

import com.lorroza.android.note.ui.auth.ServiceAuthenticator;

/*
 * This class is just a thin wrapper around a bunch of service and authentication
 *  actions required when removing a service.
 */
public class ServiceRemover {

    private final ServiceAuthenticator authenticator;
    private final ServiceDepot serviceDepot;

    private static ServiceRemover instance;

    private ServiceRemover() {
        this.authenticator = ServiceAuthenticator.getInstance();
        this.serviceDepot = ServiceDepot.getInstance();
    }

    /**
     * Created lazily. Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ServiceRemover getInstance() {
        return (instance == null) ? instance = new ServiceRemover() : instance;
    }

    /**
     * Call this to get rid of a service. This does these steps once:
     *   - inform the authenticator that it needs to be logged out
     *   - remove from database (thru serviceDepot)
     *   - remove from serviceDepot's in memory list
     *   - remove from serviceDepot's preferences
     */
    public void onRemoveSelected(Context context, Service service) {
        // Logout runs first, while the service is still configured in the depot. Removal then
        // deletes its database row and clears its preference flags.
        authenticator.logout(context, service);
        serviceDepot.removeService(service);
    }
}
