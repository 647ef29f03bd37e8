// Stand-in for Google Play services' com.google.android.gms.cast.framework.media.CastMediaOptions
// (served by no registry here): the media options of CastOptions. The stand-in shows no media
// notification, so the options are not kept.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    public static final class Builder {

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
