// Stand-in for Google Play services' sign-in API, which can't run here: see the README.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {
    private final boolean done;

    public OptionalPendingResult(R result, boolean done) {
        super(result);
        this.done = done;
    }

    /** Done where a cached sign-in answered. */
    public boolean isDone() {
        return done;
    }

    /**
     * Here never throws when not done, unlike Play services.
     */
    public R get() {
        return result;
    }
}
