/*
 * Keeps one shared ad manager that owns banner views, a three-slot interstitial fallback chain and
 * one-off native ad loads. If an interstitial load fails, the shared loadIndex moves from slot 0
 * to 1 and then to 2; a close resets it to 0 and reloads. showInterstitialAd shows the first
 * loaded slot once at least intervalTime seconds have passed since the last close. It then reports
 * the outcome once to the latest AdShowListener.
 */
package browser.fast.light.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdManager {
    public static final int CODE_AD_CLOSED = 10000;
    public static final int CODE_AD_NOT_SHOWED = 10001;
    private SparseArray<AdView> mAdViews = new SparseArray<>();
    private SparseArray<InterstitialAd> mInterstitialAds = new SparseArray<>();
    private AdShowListener adShowListener;
    /**
     * Slot of mInterstitialAds currently being loaded. It is shared by every interstitial listener
     * and is only ever set to 0, 1 or 2.
     */
    private int loadIndex;
    /**
     * Epoch seconds of the last interstitial close; it stays 0 until the first close.
     */
    private long showTime;
    private long intervalTime = 30; //30秒出一次

    private AdManager() { }

    /**
     * The holder defers creating the instance until getInstance first runs, and JVM class loading
     * makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final AdManager INSTANCE = new AdManager();
    }

    public static AdManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Expects at least three ids, in the order low floor, high floor, backup; fewer throws
     * ArrayIndexOutOfBoundsException. Only the slot at loadIndex starts loading here.
     */
    public void initInterstitialAds(Context context, String... adIds) {
        InterstitialAd lowFloorAd = getInterstitialAd(context, adIds[0]);
        InterstitialAd highFloorAd = getInterstitialAd(context, adIds[1]);
        InterstitialAd backupAd = getInterstitialAd(context, adIds[2]);
        mInterstitialAds.put(0, lowFloorAd);
        mInterstitialAds.put(1, highFloorAd);
        mInterstitialAds.put(2, backupAd);
        loadInterstitialAd();
    }

    public InterstitialAd getInterstitialAd(Context context, String id) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (loadIndex == 0) {
                    loadIndex = 1;
                } else if (loadIndex == 1) {
                    loadIndex = 2;
                } else {
                    return;
                }
                loadInterstitialAd();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadIndex = 0;
                loadInterstitialAd();
                adClosed();
            }
        });

        return interstitialAd;
    }

    public void initAdView(Context context, String id, int key) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        // An empty or null id falls back to a fixed unit id. The view is only stored here;
        // loadAdView with the same key loads it.
        if (TextUtils.isEmpty(id)) {
            adView.setAdUnitId("/6499/example/banner");
        } else {
            adView.setAdUnitId(id);
        }

        mAdViews.put(key, adView);
    }

    /**
     * Each call builds a new loader and request. The listener gets the ad, load failures and
     * opens, but no other callbacks.
     */
    public void loadNativeAd(Context context, String adUnitId, AdMobNativeAdLoaderListener adNativeListener) {
        if (TextUtils.isEmpty(adUnitId)) {
            adUnitId = "/6499/example/native";
        }
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forUnifiedNativeAd(adNativeListener::onUnifiedAdLoad)
                .withAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        adNativeListener.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        adNativeListener.onAdOpened();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Unknown keys are silently ignored. Each call replaces the view's listener, so only the
     * latest AdViewListener hears when this load finishes.
     */
    public void loadAdView(int key, AdViewListener adViewListener) {
        AdView adView = mAdViews.get(key);
        if (adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adViewListener.adViewLoaded(adView);
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Does nothing while the slot is missing, for example before initInterstitialAds has run.
     */
    private void loadInterstitialAd() {
        if (mInterstitialAds.get(loadIndex) == null) {
            return;
        }
        mInterstitialAds.get(loadIndex).loadAd(new AdRequest.Builder().build());
    }

    private void adClosed() {
        showTime = System.currentTimeMillis() / 1000;
        if (adShowListener != null) {
            adShowListener.showFinish(CODE_AD_CLOSED);
            // Cleared so that a listener gets at most one callback.
            adShowListener = null;
        }
    }

    private void adNotShowed() {
        Log.d("br2", "ad not showed");
        if (adShowListener != null) {
            adShowListener.showFinish(CODE_AD_NOT_SHOWED);
            adShowListener = null;
        }
    }

    public void showInterstitialAd(boolean startUp, AdShowListener adShowListener) {
        // A start-up call zeroes showTime so that the interval check passes at once.
        if (startUp) {
            showTime = 0;
        }
        // Only the most recent listener hears about a close or a skip, once.
        this.adShowListener = adShowListener;
        long now = System.currentTimeMillis() / 1000;
        // For example, a close at 1000 s and a call at 1020 s give 20, which is below the default
        // 30, so CODE_AD_NOT_SHOWED is reported.
        if (now - showTime >= intervalTime) {
            // With more than one slot, the first loaded of slots 0, 1 and 2 is shown; if none is
            // ready, loading restarts from slot 0.
            if (mInterstitialAds.size() > 1) {
                InterstitialAd lowFloorAd = mInterstitialAds.get(0);
                InterstitialAd highFloorAd = mInterstitialAds.get(1);
                InterstitialAd backupAd = mInterstitialAds.get(2);
                if (lowFloorAd != null && lowFloorAd.isLoaded()) {
                    lowFloorAd.show();
                } else if (highFloorAd != null && highFloorAd.isLoaded()) {
                    highFloorAd.show();
                } else if (backupAd != null && backupAd.isLoaded()) {
                    backupAd.show();
                } else {
                    loadIndex = 0;
                    loadInterstitialAd();
                    adNotShowed();
                }
            }
            else {
                // With one slot or none, only slot 0 is checked and no reload is started.
                InterstitialAd lowFloorAd = mInterstitialAds.get(0);
                if (lowFloorAd != null && lowFloorAd.isLoaded()) {
                    lowFloorAd.show();
                } else {
                    adNotShowed();
                }
            }
        } else {
            adNotShowed();
        }
    }

    /**
     * Takes seconds, because showTime and the current time are compared in seconds.
     */
    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }

    public interface AdViewListener {
        void adViewLoaded(AdView adView);
    }

    public interface AdMobNativeAdLoaderListener {
        void onUnifiedAdLoad(UnifiedNativeAd nativeAd);

        void onAdFailedToLoad(int errorCode);

        void onAdOpened();

    }

    public interface AdShowListener {
        void showFinish(int adShowStatus);
    }
}
