// Stand-in for Fabric Crashlytics' com.crashlytics.android.Crashlytics: the one member this app
// calls (logException), written from its callers. Nothing is sent anywhere; the exception and its
// stack trace go to the device log under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Records a caught (non-fatal) exception in the log, with its stack trace. */
    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with a null Throwable");
            return;
        }
        Log.e(TAG, "Non-fatal exception: " + throwable, throwable);
    }
}
