/*
 * Reads a Java properties stream, logs each key and value, and builds a Config whose environment
 * comes from the "environment" key.
 */
package com.lorroza.android.note.business;

import com.lorroza.android.commons.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {

    private static final Logger LOG = new Logger(ConfigLoader.class);

    private static final String KEY_ENVIRONMENT = "environment";

    private ConfigLoader() {

    }

    /**
     * The stream is not closed here, so the caller keeps ownership of it. A read failure becomes
     * IllegalStateException, and a missing or unrecognised environment value surfaces as
     * IllegalArgumentException from fromValue.
     */
    public static Config loadConfig(InputStream propertiesFile) {
        try {
            Properties properties = new Properties();
            properties.load(propertiesFile);

            // Keys come out in the hash order of Properties, not in file order.
            for (Object key : properties.keySet()) {
                LOG.info("Config property: " + key + " = " + properties.get(key));
            }

            Config config = new Config();
            config.setEnvironment(Config.Environment.fromValue(properties.getProperty(KEY_ENVIRONMENT)));
            return config;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
