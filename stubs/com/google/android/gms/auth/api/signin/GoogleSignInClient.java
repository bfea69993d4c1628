/*
 * Stand-in for Google Sign-In's GoogleSignInClient: not the real library. silentSignIn succeeds at
 * once with the one local account; getSignInIntent names the sign-in screen that no app here
 * answers (the local account is signed in already).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(GoogleSignIn.LOCAL_ACCOUNT);
    }
}
