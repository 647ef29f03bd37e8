// Stand-in for Google Play services' com.google.android.gms.cast.LaunchOptions (served by no
// registry here): how a Cast session launches the receiver application
// (the stand-in session has no launch to shape, so nothing is kept).
package com.google.android.gms.cast;

public class LaunchOptions {

    public static final class Builder {

        /**
         * Ignores the flag; Play services' LaunchOptions keeps it for getRelaunchIfRunning.
         */
        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions();
        }
    }
}
