/*
 * Records analytics events for the stages of moving a legacy auth token to OAuth.
 * OAuthMigrationHelper sends a check event on every isMigrationNeeded call. It sends start and
 * success around the token exchange, and its async error hook sends an error event carrying the
 * throwable's message.
 */
package com.lorroza.android.oauth.utils

import com.lorroza.android.commons.util.Logger
import com.lorroza.android.tracker.Tracker
import com.lorroza.android.tracker.model.Event

import org.json.JSONException

internal class MigrationTracker {
    companion object {
        private val LOG = Logger(MigrationTracker::class.java)
        private val KEY_MIGRATION_CHECK = "oauth_migration_check"
        private val KEY_MIGRATION_START = "oauth_migration_start"
        private val KEY_MIGRATION_SUCCESS = "oauth_migration_success"
        private val KEY_MIGRATION_ERROR = "oauth_migration_error"

        fun trackCheck() {
            val event = Event.Builder().name(KEY_MIGRATION_CHECK).build()
            Tracker.track(event)
        }

        fun trackStart() {
            val event = Event.Builder().name(KEY_MIGRATION_START).build()
            Tracker.track(event)
        }

        fun trackSuccess() {
            val event = Event.Builder().name(KEY_MIGRATION_SUCCESS).build()
            Tracker.track(event)
        }

        /**
         * errorMessage may be null when the throwable has no message. A JSONException from adding
         * the attribute is logged here rather than thrown back into the caller's error handling.
         */
        fun trackError(errorMessage: String?) {
            try {
                val event = Event.Builder().name(KEY_MIGRATION_ERROR)
                        .addEventAttribute("message", errorMessage).build()
                Tracker.track(event)
            } catch (exception: JSONException) {
                LOG.error("Error tracking migration-error with message" + errorMessage, exception)
            }
        }
    }
}
