/*
 * Checked exception that carries, in its public final field, the Service it concerns.
 */
package com.lorroza.android.note.business;

import com.lorroza.android.note.service.Service;

public class ServiceInitializationFailedException extends Exception {

    public final Service service;

    public ServiceInitializationFailedException(Service service) {
        this.service = service;
    }

}
