/*
 * Stand-in for the crash-reporting service's Android client (not available here). It keeps what the
 * app reports in the log instead of sending it anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics implements Kit {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email = " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier = " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception reported", throwable);
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
