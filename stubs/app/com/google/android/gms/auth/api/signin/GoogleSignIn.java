// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth):
// no Google account service is reached. The sign-in intent of GoogleSignInClient carries one account and
// the requested scopes; the result intent handed back to getSignedInAccountFromIntent yields that account,
// which then stays the last signed-in account until access is revoked.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        }
        lastSignedInAccount = new GoogleSignInAccount(name,
                data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES));
        return Tasks.forResult(lastSignedInAccount);
    }
}
