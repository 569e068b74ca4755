// Stand-in for com.zendesk.logger.Logger (Zendesk Support SDK 1.x, not served). Only the member
// ZendeskHelper calls; the SDK logs nothing here, so the flag is only kept.
package com.zendesk.logger;

public class Logger {

    private static volatile boolean loggable;

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }
}
