// Stand-in for play-services-auth's com.google.android.gms.auth.UserRecoverableAuthException (see
// GoogleAuthUtil): the user must sign in again.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
