// Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback (served by no
// registry here): is told the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
