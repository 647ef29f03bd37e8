// Stand-in for Google Play services' com.google.android.gms.cast.MediaMetadata (served by no
// registry here): the metadata type, strings and images of a MediaInfo, which the stand-in Cast
// device does not show, so none is kept.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final int MEDIA_TYPE_PHOTO = 4;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";

    public MediaMetadata(int mediaType) {
    }

    /**
     * Nothing is stored; Play services' version keeps values for getString and getImages.
     */
    public void putString(String key, String value) {
    }

    public void addImage(WebImage image) {
    }
}
