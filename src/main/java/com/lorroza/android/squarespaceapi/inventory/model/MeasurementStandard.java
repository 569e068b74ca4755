/*
 * Names the two measurement systems: metric and imperial.
 */
package com.lorroza.android.squarespaceapi.inventory.model;

public enum MeasurementStandard {
    METRIC,
    IMPERIAL
}
