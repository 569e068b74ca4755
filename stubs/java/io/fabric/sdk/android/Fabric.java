// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served). Only the member CrashlyticsHelper
// calls: with() installs the given Crashlytics kit (with its core and Answers) for the whole process.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics crashlytics) {
        Crashlytics.install(crashlytics);
    }
}
