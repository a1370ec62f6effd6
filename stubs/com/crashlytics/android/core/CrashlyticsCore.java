/*
 * Stand-in for the crash-reporting service's core settings (not available here).
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
