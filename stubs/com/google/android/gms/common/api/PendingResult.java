package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result: the work is done when it is made, so await()
 * hands the result over at once.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
