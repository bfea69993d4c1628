/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: not the real library. The one local account
 * of the sign-in stand-in: android.accounts.Account "local@localhost" of type "com.google".
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
