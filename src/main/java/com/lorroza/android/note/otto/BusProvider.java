/*
 * Holds one Otto bus, created when the class loads and shared by every caller.
 */
package com.lorroza.android.note.otto;

import com.squareup.otto.Bus;

public class BusProvider {
    private static final Bus BUS = new MainThreadBus();

    public static Bus getBus() {
        return(BUS);
    }

    private BusProvider() {
        // No instances.
    }
}
