// Stand-in for Google Play services' Tasks (Play services are not part of this build): makes finished tasks.
package com.google.android.gms.tasks;

public class Tasks {

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
