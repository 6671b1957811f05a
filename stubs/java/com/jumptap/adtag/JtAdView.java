// Stand-in for the Jumptap SDK's JtAdView (not the real SDK): a FrameLayout whose refreshAd posts
// an orange "Jumptap" banner to the listener, or an error when the spot id is empty.
package com.jumptap.adtag;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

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
        setMinimumHeight(dp(50));
        Log.d(TAG, "JtAdView created: " + settings);
    }

    public void setAdViewListener(JtAdViewListener listener) {
        this.listener = listener;
    }

    public void refreshAd() {
        Log.d(TAG, "refreshAd for spot " + settings.spotId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(settings.spotId)) {
                    showBanner();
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

    private void showBanner() {
        TextView ad = new TextView(getContext());
        ad.setText("Jumptap");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(0xFFFF9800);
        ad.setTextColor(Color.BLACK);
        removeAllViews();
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, dp(50)));
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
