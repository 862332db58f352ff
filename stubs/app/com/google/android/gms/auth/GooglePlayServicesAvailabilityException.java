// Stand-in for play-services-auth's com.google.android.gms.auth.GooglePlayServicesAvailabilityException:
// GoogleAccountCredential names it in a catch clause, so it must load; the stand-in never throws it.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
