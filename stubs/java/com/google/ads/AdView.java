// Stand-in for the Google AdMob SDK's AdView (not the real SDK): a FrameLayout whose loadAd posts
// a green "AdMob" banner to the listener, or a failure when the ad unit id is empty.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import standin.StandInBanner;

public class AdView extends FrameLayout implements Ad {
    private static final String TAG = "StandIn/AdMob";

    private final AdSize adSize;
    private final String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        setMinimumHeight(StandInBanner.dp(this, adSize.height));
        Log.d(TAG, "AdView created: size " + adSize + ", ad unit id " + adUnitId);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd for ad unit " + adUnitId + ": " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed) {
                    return;
                }
                if (!TextUtils.isEmpty(adUnitId)) {
                    StandInBanner.show(AdView.this, "AdMob", 0xFF2E7D32, Color.WHITE,
                            adSize.width, adSize.height);
                    Log.d(TAG, "ad delivered for ad unit " + adUnitId);
                    if (listener != null) {
                        listener.onReceiveAd(AdView.this);
                    }
                } else {
                    Log.d(TAG, "no ad unit id, load failed");
                    if (listener != null) {
                        listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
                    }
                }
            }
        });
    }

    public void destroy() {
        // Only sets a flag so a load still queued does nothing; the SDK's destroy also releases
        // the ad's web view.
        destroyed = true;
        Log.d(TAG, "AdView destroyed");
    }
}
