package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' connection result: an error code, 0 for success.
 */
public class a_2 {
    private final int errorCode;

    public a_2(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Is success. */
    public boolean b() {
        return errorCode == 0;
    }

    /** Has resolution: the stand-in offers none. */
    public boolean a() {
        return false;
    }

    /** Starts the resolution; there is none to start. */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    /** Error code. */
    public int c() {
        return errorCode;
    }
}
