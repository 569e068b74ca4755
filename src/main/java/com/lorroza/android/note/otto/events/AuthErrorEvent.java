/*
 * Posted on the shared bus when a service's credentials fail, naming that service.
 */
package com.lorroza.android.note.otto.events;

import com.lorroza.android.note.service.Service;

public class AuthErrorEvent {
    public final Service service;

    public AuthErrorEvent(Service service) {
        this.service = service;
    }
}
