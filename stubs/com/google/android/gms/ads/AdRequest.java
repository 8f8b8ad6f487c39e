// Stand-in for Google Mobile Ads: no ad service here; an ad never fills.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Answers a load as the real SDK does on no fill: later, on the main thread. */
    static void failLater(AdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
