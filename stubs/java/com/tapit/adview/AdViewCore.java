// Stand-in for the TapIt SDK's AdViewCore (not the real SDK): a FrameLayout whose first
// onAttachedToWindow starts the request, posting a yellow "TapIt" banner, or an error when the
// zone id is empty.
package com.tapit.adview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import standin.StandInBanner;

public class AdViewCore extends FrameLayout {
    private static final String TAG = "StandIn/TapIt";

    public interface OnAdDownload {
        void begin();

        void end();

        void error(String error);
    }

    private final String zoneId;
    private OnAdDownload listener;
    private boolean requested;
    private boolean destroyed;

    protected AdViewCore(Context context, String zoneId) {
        super(context);
        this.zoneId = zoneId;
        setMinimumHeight(StandInBanner.dp(this, 50));
        Log.d(TAG, "ad view created for zone " + zoneId);
    }

    public void setOnAdDownload(OnAdDownload listener) {
        this.listener = listener;
    }

    public void setUpdateTime(int seconds) {
        Log.d(TAG, "update time set to " + seconds);
    }

    public void destroy() {
        destroyed = true;
        Log.d(TAG, "ad view destroyed");
    }

    /** Starts the one request of this view; a later attach (e.g. when the ad is shown) does not. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (requested) {
            return;
        }
        requested = true;
        Log.d(TAG, "requesting ad for zone " + zoneId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed) {
                    return;
                }
                if (listener != null) {
                    listener.begin();
                }
                if (!TextUtils.isEmpty(zoneId)) {
                    StandInBanner.show(AdViewCore.this, "TapIt", 0xFFFFD600, Color.BLACK, 0, 0);
                    Log.d(TAG, "ad delivered for zone " + zoneId);
                    if (listener != null) {
                        listener.end();
                    }
                } else {
                    Log.d(TAG, "no zone id, request failed");
                    if (listener != null) {
                        listener.error("No zone id");
                    }
                }
            }
        });
    }
}
