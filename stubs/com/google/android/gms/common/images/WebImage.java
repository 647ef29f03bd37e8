// Stand-in for Google Play services' com.google.android.gms.common.images.WebImage (served by no
// registry here): an image URL in Cast media metadata, which the stand-in does not keep.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    public WebImage(Uri url) {
    }
}
