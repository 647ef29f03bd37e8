// Stand-in for Google Play services' com.google.android.gms.cast.framework.media.CastMediaOptions
// (served by no registry here): the media options of CastOptions. The stand-in shows no media
// notification, so the options are only kept.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private NotificationOptions notificationOptions;

    public NotificationOptions getNotificationOptions() {
        return notificationOptions;
    }

    public static final class Builder {

        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
