package com.google.android.gms.ads;

/**
 * Stand-in for an ad's listener; onAdClosed() is called when the ad is closed.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
