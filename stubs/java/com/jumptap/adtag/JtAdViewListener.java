// Stand-in for the Jumptap SDK's JtAdViewListener (not the real SDK): the callbacks a JtAdView
// reports to; the stand-in only calls onNewAd and onAdError.
package com.jumptap.adtag;

public interface JtAdViewListener {
    void onNewAd(JtAdView adView, int adId, String url);

    void onAdError(JtAdView adView, int adId, int errorCode);

    void onNoAdFound(JtAdView adView, int adId);

    void onBannerClicked(JtAdView adView, int adId);

    void onBeginAdInteraction(JtAdView adView, int adId);

    void onEndAdInteraction(JtAdView adView, int adId);

    void onContract(JtAdView adView, int adId);

    void onExpand(JtAdView adView, int adId);

    void onFocusChange(JtAdView adView, int adId, boolean hasFocus);

    void onHide(JtAdView adView, int adId);

    void onInterstitialDismissed(JtAdView adView, int adId);

    void onLaunchActivity(JtAdView adView, int adId);

    void onReturnFromActivity(JtAdView adView, int adId);
}
