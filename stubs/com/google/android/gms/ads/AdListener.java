// Stand-in for Google Mobile Ads: no ad service here; an ad never fills.
package com.google.android.gms.ads;

/** Ad events; every one is a no-op unless overridden. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
