// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastOptions (served by no
// registry here): what the app's OptionsProvider gives CastContext.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    // the Default Media Receiver
    private String receiverApplicationId = "CC1AD845";
    private CastMediaOptions castMediaOptions;
    private LaunchOptions launchOptions = new LaunchOptions();
    private boolean stopReceiverApplicationWhenEndingSession;
    private boolean resumeSavedSession = true;
    private boolean enableReconnectionService = true;

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public LaunchOptions getLaunchOptions() {
        return launchOptions;
    }

    public boolean getStopReceiverApplicationWhenEndingSession() {
        return stopReceiverApplicationWhenEndingSession;
    }

    public boolean getResumeSavedSession() {
        return resumeSavedSession;
    }

    public boolean getEnableReconnectionService() {
        return enableReconnectionService;
    }

    public static final class Builder {

        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public Builder setLaunchOptions(LaunchOptions launchOptions) {
            options.launchOptions = launchOptions;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            options.stopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public Builder setResumeSavedSession(boolean resume) {
            options.resumeSavedSession = resume;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enable) {
            options.enableReconnectionService = enable;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
