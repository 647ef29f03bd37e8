// Stand-in for Google Play services' com.google.android.gms.common.api.Status (served by no
// registry here): a status code (0 success) and an optional message.
package com.google.android.gms.common.api;

/**
 * Carries no resolution PendingIntent, unlike Play services' Status, so there is no hasResolution
 * or startResolutionForResult.
 */
public final class Status implements Result {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public Status getStatus() {
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{ statusCode=" + statusCode + ", statusMessage=" + statusMessage + " }";
    }
}
