// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (served by no
// registry here): the result of a Play services call, handed to a ResultCallback once it is there.
package com.google.android.gms.common.api;

/**
 * Offers only await and setResultCallback, without the timed forms, cancel or isCanceled of Play
 * services' PendingResult.
 */
public abstract class PendingResult<R extends Result> {

    public abstract R await();

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
