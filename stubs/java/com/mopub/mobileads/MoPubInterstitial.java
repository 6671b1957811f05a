// Stand-in for the MoPub SDK's MoPubInterstitial (not the real SDK): load posts success when the
// ad unit id is non-empty (failure otherwise); show only logs.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class MoPubInterstitial {

    public interface MoPubInterstitialListener {
        void OnInterstitialLoaded();

        void OnInterstitialFailed();
    }

    private final String adUnitId;
    private MoPubInterstitialListener listener;
    private boolean ready;
    private boolean destroyed;

    /**
     * This stub ignores the activity.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
        Log.d(MoPubView.TAG, "MoPubInterstitial created for ad unit " + adUnitId);
    }

    public void setListener(MoPubInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.d(MoPubView.TAG, "interstitial load for ad unit " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed) {
                    return;
                }
                ready = !TextUtils.isEmpty(adUnitId);
                Log.d(MoPubView.TAG, ready ? "interstitial loaded" : "no ad unit id, interstitial failed");
                if (listener != null) {
                    if (ready) {
                        listener.OnInterstitialLoaded();
                    } else {
                        listener.OnInterstitialFailed();
                    }
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub only logs and clears ready, where MoPub's show opens the loaded interstitial full
     * screen.
     */
    public void show() {
        if (ready) {
            ready = false;
            Log.i(MoPubView.TAG, "interstitial shown for ad unit " + adUnitId);
        }
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        Log.d(MoPubView.TAG, "interstitial destroyed");
    }
}
