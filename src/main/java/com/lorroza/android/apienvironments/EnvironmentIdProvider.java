/*
 * Supplies one client id per environment for EnvironmentIdMapper to choose from.
 */
package com.lorroza.android.apienvironments;

public interface EnvironmentIdProvider {
    String getLocalClientId();
    String getQAClientId();
    String getStageClientId();
    String getProdClientId();
    String getCustomClientId();
}
