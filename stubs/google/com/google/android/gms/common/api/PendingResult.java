// Stand-in for Google Play services' sign-in API, which can't run here: see the README.
package com.google.android.gms.common.api;

/** The stand-in's results are ready at once, and a callback gets them when it is set. */
public class PendingResult<R> {
    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Runs inside this call; Play services posts it.
     */
    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
