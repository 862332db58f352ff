// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (play-services-auth): an account name and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String name;
    private final Set<Scope> grantedScopes = new HashSet<>();

    GoogleSignInAccount(String name, String[] scopes) {
        this.name = name;
        if (scopes != null) {
            for (String scope : scopes) {
                grantedScopes.add(new Scope(scope));
            }
        }
    }

    /**
     * Never null in this stub, whereas Google Sign-In returns null when the account carries no
     * email.
     */
    public Account getAccount() {
        return new Account(name, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        return new HashSet<>(grantedScopes);
    }
}
