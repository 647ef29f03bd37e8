// Stand-in for Google Play services' com.google.android.gms.cast.MediaMetadata (served by no
// registry here): the metadata type, strings and images of a MediaInfo, which the stand-in Cast
// device does not show, so none is kept.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

public class MediaMetadata {

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
    }

    public void addImage(WebImage image) {
    }
}
