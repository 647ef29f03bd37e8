// Stand-in for Google Play services' com.google.android.gms.cast.AdBreakInfo (served by no registry
// here): an ad break of the media playing on a Cast device. The stand-in devices play no ads, so
// none is ever made.
package com.google.android.gms.cast;

/**
 * Has no fields or builder, unlike the Play services class.
 */
public class AdBreakInfo {

    private AdBreakInfo() {
    }
}
