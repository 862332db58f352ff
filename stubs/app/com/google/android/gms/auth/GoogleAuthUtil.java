// Stand-in for play-services-auth's com.google.android.gms.auth.GoogleAuthUtil, which
// GoogleAccountCredential (google-api-client-android) calls for each request's OAuth 2.0 token: no Google
// account service is reached. The account signed in through the GoogleSignIn stand-in gets a token;
// any other account is refused, as after revokeAccess.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getAccount().name.equals(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission");
        }
        return "stand-in-token:" + accountName + ":" + scope;
    }

    /** Tokens are not kept, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
