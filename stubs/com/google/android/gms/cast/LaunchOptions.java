// Stand-in for Google Play services' com.google.android.gms.cast.LaunchOptions (served by no
// registry here): how a Cast session launches the receiver application.
package com.google.android.gms.cast;

public class LaunchOptions {

    private boolean relaunchIfRunning;

    public boolean getRelaunchIfRunning() {
        return relaunchIfRunning;
    }

    public static final class Builder {

        private final LaunchOptions options = new LaunchOptions();

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            options.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() {
            return options;
        }
    }
}
