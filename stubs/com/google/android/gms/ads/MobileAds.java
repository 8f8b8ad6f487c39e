// Stand-in for Google Mobile Ads: no ad service here; an ad never fills.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Nothing to start: there is no ad service. */
    public static void initialize(Context context, String applicationCode) {
    }
}
