// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient
// (play-services-auth): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT_NAME = "googleSignInAccountName";
    static final String EXTRA_SCOPES = "googleSignInScopes";
    /** The one account this stand-in signs in. */
    static final String ACCOUNT_NAME = "tens.user@example.com";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * This stub's intent always names one fixed account and the requested scope URIs, instead of
     * letting the user pick an account.
     */
    public Intent getSignInIntent() {
        String[] scopes = new String[options.scopes.size()];
        int i = 0;
        for (Scope scope : options.scopes) {
            scopes[i++] = scope.getScopeUri();
        }
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_ACCOUNT_NAME, ACCOUNT_NAME)
                .putExtra(EXTRA_SCOPES, scopes);
    }

    /**
     * Only clears the local account and returns an already completed task, where Google Sign-In
     * revokes the grant on the server.
     */
    public Task<Void> revokeAccess() {
        synchronized (GoogleSignIn.class) {
            GoogleSignIn.lastSignedInAccount = null;
        }
        return Tasks.forResult(null);
    }
}
