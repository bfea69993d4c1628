/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): not the real
 * library. The stand-ins only hand out tasks that are already complete (see Tasks.forResult);
 * a completion listener is posted on the main looper, as the real one runs there.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
