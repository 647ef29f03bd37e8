// Stand-in for Google Play services' com.google.android.gms.cast.framework.CastOptions (served by no
// registry here): what the app's OptionsProvider gives CastContext, which reads the receiver
// application id only; the other options are not kept.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    // the Default Media Receiver
    private String receiverApplicationId = "CC1AD845";

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static final class Builder {

        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        /**
         * These setters are ignored here; Play services' CastOptions keeps each value and exposes
         * it through a getter.
         */
        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            return this;
        }

        public Builder setLaunchOptions(LaunchOptions launchOptions) {
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            return this;
        }

        public Builder setResumeSavedSession(boolean resume) {
            return this;
        }

        public Builder setEnableReconnectionService(boolean enable) {
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
