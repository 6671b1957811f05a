// Stand-in for the Mobclix SDK's MobclixFullScreenAdViewListener (not the real SDK): the
// callbacks a MobclixFullScreenAdView reports to; the stand-in only calls onFinishLoad and
// onFailedLoad.
package com.mobclix.android.sdk;

public interface MobclixFullScreenAdViewListener {
    void onFinishLoad(MobclixFullScreenAdView adView);

    void onFailedLoad(MobclixFullScreenAdView adView, int errorCode);

    void onPresentAd(MobclixFullScreenAdView adView);

    void onDismissAd(MobclixFullScreenAdView adView);

    String keywords();

    String query();
}
