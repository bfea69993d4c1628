/*
 * Stand-in for Google Sign-In's GoogleSignIn: not the real library, and no Google account is
 * reached. One local account is always signed in: android.accounts.Account "local@localhost" of
 * type "com.google".
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;

public final class GoogleSignIn {
    static final GoogleSignInAccount LOCAL_ACCOUNT =
            new GoogleSignInAccount(new Account("local@localhost", "com.google"));

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return LOCAL_ACCOUNT;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
