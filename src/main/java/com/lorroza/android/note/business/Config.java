/*
 * Holds the app's runtime configuration, a single environment value that ConfigLoader fills
 * through the package-private setter. Environment maps the text values dev, staging and production
 * to constants.
 */
package com.lorroza.android.note.business;

public class Config {

    private Environment environment;

    /**
     * Package-private, so only code in this package, such as ConfigLoader, creates instances;
     * environment stays null until set.
     */
    Config() {

    }

    public Environment getEnvironment() {
        return environment;
    }

    void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public enum Environment {
        DEV("dev"),
        STAGING("staging"),
        PRODUCTION("production");

        private final String value;

        /**
         * Matches each constant's string exactly and case-sensitively; a null or unknown value,
         * such as "Dev", throws IllegalArgumentException.
         */
        public static Environment fromValue(String value) {
            for (Environment environment : values()) {
                if (environment.value.equals(value)) {
                    return environment;
                }
            }
            throw new IllegalArgumentException("No Environment found for value: " + value);
        }

        Environment(String value) {
            this.value = value;
        }
    }

}
