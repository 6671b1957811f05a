// Stand-in for the Jumptap SDK's JtAdView (not the real SDK): a FrameLayout whose refreshAd posts
// an orange "Jumptap" banner to the listener, or an error when the spot id is empty.
package com.jumptap.adtag;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import standin.StandInBanner;

import com.jumptap.adtag.utils.JtException;

public class JtAdView extends FrameLayout {
    private static final String TAG = "StandIn/Jumptap";

    private final JtAdWidgetSettings settings;
    private JtAdViewListener listener;

    public JtAdView(Context context, JtAdWidgetSettings settings) throws JtException {
        super(context);
        if (settings == null) {
            throw new JtException("No widget settings");
        }
        this.settings = settings;
        setMinimumHeight(StandInBanner.dp(this, 50));
        Log.d(TAG, "JtAdView created: " + settings);
    }

    public void setAdViewListener(JtAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * This stub makes no network request: any non-empty spot id gets a fixed banner and onNewAd
     * with ad id 0 and a null URL, where Jumptap fetches an ad from its server.
     */
    public void refreshAd() {
        Log.d(TAG, "refreshAd for spot " + settings.spotId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(settings.spotId)) {
                    StandInBanner.show(JtAdView.this, "Jumptap", 0xFFFF9800, Color.BLACK, 0, 50);
                    Log.d(TAG, "ad delivered for spot " + settings.spotId);
                    if (listener != null) {
                        listener.onNewAd(JtAdView.this, 0, null);
                    }
                } else {
                    Log.d(TAG, "no spot id, ad error");
                    if (listener != null) {
                        listener.onAdError(JtAdView.this, 0, 0);
                    }
                }
            }
        });
    }
}
