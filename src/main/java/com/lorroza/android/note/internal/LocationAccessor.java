package com.lorroza.android.note.internal;

import android.location.Location;

/**
 * The last location the activities got from the location services; null until one arrives.
 */
public class LocationAccessor {

    private static volatile Location lastKnownLocation;

    private LocationAccessor() {
        //Not intended for instantiation.
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public static void setLastKnownLocation(Location location) {
        lastKnownLocation = location;
    }
}
