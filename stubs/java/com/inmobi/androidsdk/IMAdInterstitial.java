// Stand-in for the InMobi SDK's IMAdInterstitial (not the real SDK): loadNewAd posts success when
// the app id is non-empty (failure otherwise); show only logs.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class IMAdInterstitial {
    private static final String TAG = "StandIn/InMobi";

    private final String appId;
    private IMAdInterstitialListener listener;

    public IMAdInterstitial(Activity activity, String appId) {
        this.appId = appId;
        Log.d(TAG, "IMAdInterstitial created for app id " + appId);
    }

    public void setImAdInterstitialListener(IMAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadNewAd(IMAdRequest request) {
        Log.d(TAG, "loadNewAd for app id " + appId + ": " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The outcome rests only on a non-empty app id; the request is only logged and
                // nothing is fetched, unlike the SDK, which requests the ad over the network.
                if (!TextUtils.isEmpty(appId)) {
                    Log.d(TAG, "interstitial loaded");
                    if (listener != null) {
                        listener.onAdRequestLoaded(IMAdInterstitial.this);
                    }
                } else {
                    Log.d(TAG, "no app id, interstitial failed");
                    if (listener != null) {
                        listener.onAdRequestFailed(IMAdInterstitial.this,
                                IMAdRequest.ErrorCode.INVALID_REQUEST);
                    }
                }
            }
        });
    }

    public void show() {
        Log.i(TAG, "interstitial shown for app id " + appId);
    }
}
