// Stand-in for the Mobclix SDK's MobclixAdViewListener (not the real SDK): the callbacks a
// MobclixAdView reports to; the stand-in only calls onSuccessfulLoad and onFailedLoad.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
    void onSuccessfulLoad(MobclixAdView adView);

    void onFailedLoad(MobclixAdView adView, int errorCode);

    void onAdClick(MobclixAdView adView);

    void onCustomAdTouchThrough(MobclixAdView adView, String string);

    boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode);

    String keywords();

    String query();
}
