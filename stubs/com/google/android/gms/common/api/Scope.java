/*
 * Stand-in for Google Play services' Scope (com.google.android.gms.common.api.Scope): not the
 * real library. The sign-in stand-in grants every scope, so the URI is not kept.
 */
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
