/*
 * Has no fields, so subscribers can tell it apart only by its type.
 */
package com.lorroza.android.note.otto.events;

public class ServiceRemovedEvent {
    public ServiceRemovedEvent() {
    }
}
