// Stand-in for the MoPub SDK's MoPubView (not the real SDK): a FrameLayout whose loadAd posts a
// dark "MoPub" 320x50 banner to the loaded listener, or a failure when the ad unit id is empty.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import standin.StandInBanner;

public class MoPubView extends FrameLayout {
    static final String TAG = "StandIn/MoPub";

    public interface OnAdLoadedListener {
        void OnAdLoaded(MoPubView view);
    }

    public interface OnAdFailedListener {
        void OnAdFailed(MoPubView view);
    }

    private OnAdLoadedListener loadedListener;
    private OnAdFailedListener failedListener;
    private String adUnitId;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
        setMinimumHeight(StandInBanner.dp(this, getAdHeight()));
        Log.d(TAG, "MoPubView created");
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        loadedListener = listener;
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
        failedListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * This stub only logs, where in MoPub the flag turns the view's automatic ad refresh on or
     * off.
     */
    public void setAutorefreshEnabled(boolean enabled) {
        Log.d(TAG, "autorefresh " + (enabled ? "on" : "off"));
    }

    public void loadAd() {
        Log.d(TAG, "loadAd for ad unit " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed) {
                    return;
                }
                if (!TextUtils.isEmpty(adUnitId)) {
                    StandInBanner.show(MoPubView.this, "MoPub", 0xFF212121, Color.WHITE,
                            getAdWidth(), getAdHeight());
                    Log.d(TAG, "banner delivered for ad unit " + adUnitId);
                    if (loadedListener != null) {
                        loadedListener.OnAdLoaded(MoPubView.this);
                    }
                } else {
                    Log.d(TAG, "no ad unit id, load failed");
                    if (failedListener != null) {
                        failedListener.OnAdFailed(MoPubView.this);
                    }
                }
            }
        });
    }

    /** Width of the ad in dp. */
    public int getAdWidth() {
        // This stub fixes width and height at 320x50 dp, even before any ad loads, where MoPub
        // reports the size of the ad its server returned.
        return 320;
    }

    /** Height of the ad in dp. */
    public int getAdHeight() {
        return 50;
    }

    public void destroy() {
        destroyed = true;
        Log.d(TAG, "MoPubView destroyed");
    }
}
