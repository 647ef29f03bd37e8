// Stand-in for Google Play services' com.google.android.gms.cast.framework.media.NotificationOptions
// (served by no registry here): the options of the media notification, which the stand-in never
// shows (CastMediaOptions.Builder.setNotificationOptions(null) turns it off).
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {

    /**
     * With no builder, unlike Play services' NotificationOptions.Builder, none can be made here,
     * so setNotificationOptions only ever gets null.
     */
    private NotificationOptions() {
    }
}
