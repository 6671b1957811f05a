// Stand-in for the Mobclix SDK's MobclixFullScreenAdView (not the real SDK): a full-screen ad
// that, if Mobclix has an application id, "loads" (posted) and is shown by logging it.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobclixFullScreenAdView {
    private final List<MobclixFullScreenAdViewListener> listeners =
            new ArrayList<MobclixFullScreenAdViewListener>();

    public MobclixFullScreenAdView(Activity activity) {
        Log.d(Mobclix.TAG, "MobclixFullScreenAdView created");
    }

    public void addMobclixAdViewListener(MobclixFullScreenAdViewListener listener) {
        listeners.add(listener);
    }

    public void requestAndDisplayAd() {
        Log.d(Mobclix.TAG, "full-screen ad requested");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<MobclixFullScreenAdViewListener> current =
                        new ArrayList<MobclixFullScreenAdViewListener>(listeners);
                if (!TextUtils.isEmpty(Mobclix.applicationId)) {
                    Log.d(Mobclix.TAG, "full-screen ad loaded");
                    for (MobclixFullScreenAdViewListener listener : current) {
                        listener.onFinishLoad(MobclixFullScreenAdView.this);
                    }
                    // This stub displays nothing and never calls onPresentAd, where the Mobclix
                    // SDK presents a full-screen ad once it has loaded.
                    Log.i(Mobclix.TAG, "full-screen ad shown");
                } else {
                    Log.d(Mobclix.TAG, "no application id, full-screen ad failed");
                    for (MobclixFullScreenAdViewListener listener : current) {
                        listener.onFailedLoad(MobclixFullScreenAdView.this, 0);
                    }
                }
            }
        });
    }
}
