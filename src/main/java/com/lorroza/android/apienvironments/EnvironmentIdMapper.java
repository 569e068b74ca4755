/*
 * Maps an environment constant name to the client id that an EnvironmentIdProvider supplies for
 * it, such as the QA id for "QA". A name that fails to parse is logged and yields the production
 * id, matching the fallback in Environment.parseFromString.
 */
package com.lorroza.android.apienvironments;

import com.lorroza.android.commons.util.Logger;

public class EnvironmentIdMapper {
    private static final Logger LOG = new Logger(EnvironmentIdMapper.class);

    public static String getIdForEnvironmentName(String environmentName, EnvironmentIdProvider environmentIdProvider) {
        try {
            Environment environment = Environment.valueOf(environmentName);
            switch (environment) {
                case DEVELOPMENT:
                    return environmentIdProvider.getLocalClientId();
                case QA:
                    return environmentIdProvider.getQAClientId();
                case STAGING:
                    return environmentIdProvider.getStageClientId();
                case CUSTOM:
                    return environmentIdProvider.getCustomClientId();
                case PRODUCTION:
                    return environmentIdProvider.getProdClientId();
            }
        } catch (Exception e) {
            LOG.error("Error mapping environment name to environment", e);
        }
        // Reached when parsing fails or a provider call throws, because every constant otherwise
        // returns from the switch.
        return environmentIdProvider.getProdClientId();
    }
}
