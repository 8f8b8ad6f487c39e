// Stand-in for Google Mobile Ads: no ad service here; an ad never fills.
package com.google.android.gms.ads.formats;

/** A loaded native ad's assets; a getter returns null for an asset the ad lacks. */
public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract String getAdvertiser();

    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
