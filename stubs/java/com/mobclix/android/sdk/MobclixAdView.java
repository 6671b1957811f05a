// Stand-in for the Mobclix SDK's MobclixAdView (not the real SDK): a FrameLayout that starts
// loading when built (posted) and delivers a blue "Mobclix" banner if Mobclix has an application id.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import standin.StandInBanner;

import java.util.ArrayList;
import java.util.List;

public class MobclixAdView extends FrameLayout {
    private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

    protected MobclixAdView(Context context) {
        super(context);
        setMinimumHeight(StandInBanner.dp(this, 50));
        Log.d(Mobclix.TAG, getClass().getSimpleName() + " created, loading");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                load();
            }
        });
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
        listeners.add(listener);
    }

    public void removeMobclixAdViewListener(MobclixAdViewListener listener) {
        listeners.remove(listener);
    }

    public void setRefreshTime(long refreshTime) {
        Log.d(Mobclix.TAG, "refresh time set to " + refreshTime);
    }

    private void load() {
        // A copy, as a listener may remove itself while being called.
        List<MobclixAdViewListener> current = new ArrayList<MobclixAdViewListener>(listeners);
        if (!TextUtils.isEmpty(Mobclix.applicationId)) {
            StandInBanner.show(this, "Mobclix", 0xFF1565C0, Color.WHITE, 0, 50);
            Log.d(Mobclix.TAG, "banner delivered");
            for (MobclixAdViewListener listener : current) {
                listener.onSuccessfulLoad(this);
            }
        } else {
            Log.d(Mobclix.TAG, "no application id, banner load failed");
            for (MobclixAdViewListener listener : current) {
                listener.onFailedLoad(this, 0);
            }
        }
    }
}
