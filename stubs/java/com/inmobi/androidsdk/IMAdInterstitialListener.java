// Stand-in for the InMobi SDK's IMAdInterstitialListener (not the real SDK): the callbacks an
// IMAdInterstitial reports to; the stand-in only calls onAdRequestLoaded and onAdRequestFailed.
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {
    void onAdRequestLoaded(IMAdInterstitial interstitial);

    void onAdRequestFailed(IMAdInterstitial interstitial, IMAdRequest.ErrorCode errorCode);

    void onShowAdScreen(IMAdInterstitial interstitial);

    void onDismissAdScreen(IMAdInterstitial interstitial);

    void onLeaveApplication(IMAdInterstitial interstitial);
}
