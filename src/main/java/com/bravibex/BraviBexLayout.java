package com.bravibex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.bravibex.adapters.BraviBexAdapter;
import com.bravibex.obj.Extra;
import com.bravibex.obj.Ration;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The banner view placed in the app's layouts. It fetches the config for the app's key off the UI
 * thread, then rotates through the rations on the UI thread: one is picked by weight, and while
 * adapters fail the next by priority is tried. A shown ad stays for the config's cycle time.
 */
public class BraviBexLayout extends FrameLayout {
    public static final int AD_SIZE_BANNER = 1;
    public static final int AD_SIZE_MEDIUM_RECTANGLE = 2;
    public static final int AD_SIZE_IAB_BANNER = 3;
    public static final int AD_SIZE_LEADERBOARD = 4;
    public static final int AD_SIZE_AUTO = 5;

    public final WeakReference<Activity> activityReference;
    public Extra extra;
    public BraviBexManager braviBexManager;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Ration mRation;
    private BraviBexAdapter mAdapter;
    private BraviBexAdapter mShownAdapter;
    private boolean mPaused;
    private boolean mDestroyed;

    private final Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            rotateAd();
        }
    };

    public BraviBexLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws. It is held weakly so the layout
        // does not keep the activity alive.
        activityReference = new WeakReference<Activity>((Activity) context);

        // The config is fetched on its own thread. The result is handed back through mHandler, so
        // the fields are only ever set on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BraviBexManager manager = new BraviBexManager(context,
                        BraviBex.getKey(context), BraviBex.isTablet(), BraviBex.getVariant());
                manager.fetchConfig();
                final Extra fetchedExtra = manager.getExtra();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        braviBexManager = manager;
                        // A null extra means there is nothing to show, and no rotation starts.
                        extra = fetchedExtra;
                        scheduleRotation(0);
                    }
                });
            }
        }).start();
    }

    private void scheduleRotation(long delayMillis) {
        // Removing any pending rotation first keeps at most one queued, so repeated calls never
        // stack cycles.
        mHandler.removeCallbacks(mRotateRunnable);
        if (!mPaused && !mDestroyed && extra != null) {
            mHandler.postDelayed(mRotateRunnable, delayMillis);
        }
    }

    /**
     * A cycle time of 0 keeps the current ad, and stops retrying when no network had one.
     */
    private void scheduleNextCycle() {
        if (extra != null && extra.cycleTime > 0) {
            // Seconds to milliseconds: a cycle time of 30 gives 30000. The long keeps large values
            // from overflowing int.
            scheduleRotation(extra.cycleTime * 1000L);
        }
    }

    private void rotateAd() {
        // Reset before each fresh pick, so this cycle's rollovers start over.
        braviBexManager.resetRollover();
        handle(braviBexManager.getRation());
    }

    private void handle(Ration ration) {
        // An adapter calling back after pause or destroy starts no new ration.
        if (mPaused || mDestroyed) {
            return;
        }
        if (ration == null) {
            Log.d("No ration left, waiting for the next cycle");
            scheduleNextCycle();
            return;
        }

        mRation = ration;
        mAdapter = null;
        try {
            BraviBexAdapter adapter = BraviBexAdapter.handle(this, ration);
            // An adapter that rolled over at once has already moved on to another ration.
            if (mRation == ration) {
                mAdapter = adapter;
            }
        } catch (Throwable t) {
            Log.w("Could not handle ration " + ration, t);
            // Throwable, so errors from a network's library move on to the next ration just like
            // exceptions do.
            rollover();
        }
    }

    /**
     * Tries the next ration by priority; called by an adapter that could not get an ad.
     */
    public void rollover() {
        // The manager is null until the config arrives; a rollover before then is dropped.
        if (braviBexManager != null) {
            handle(braviBexManager.getRollover());
        }
    }

    public void showAd(ViewGroup adView, int size) {
        switch (size) {
            case AD_SIZE_BANNER:
                showAd(adView, 320, 50);
                break;
            case AD_SIZE_MEDIUM_RECTANGLE:
                showAd(adView, 300, 250);
                break;
            case AD_SIZE_IAB_BANNER:
                showAd(adView, 468, 60);
                break;
            case AD_SIZE_LEADERBOARD:
                showAd(adView, 728, 90);
                break;
            default:
                // Auto, or a view that sizes itself: the full width, as tall as the ad
                show(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
                break;
        }
    }

    /**
     * Width and height are in dp.
     */
    public void showAd(ViewGroup adView, int w, int h) {
        float density = BraviBexUtil.getDensity(getContext());
        // Converts dp to pixels: at density 2, a 320x50 banner becomes 640x100.
        show(adView, new LayoutParams(BraviBexUtil.convertToScreenPixels(w, density),
                BraviBexUtil.convertToScreenPixels(h, density), Gravity.CENTER));
    }

    private void show(ViewGroup adView, LayoutParams params) {
        if (mDestroyed) {
            return;
        }
        // The outgoing adapter is told it is going, unless the same adapter is showing again.
        if (mShownAdapter != null && mShownAdapter != mAdapter) {
            mShownAdapter.willDestroy();
        }
        mShownAdapter = mAdapter;

        removeAllViews();
        // A view can have only one parent, and addView throws if adView is still attached
        // elsewhere.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        addView(adView, params);

        // The impression goes to the ration handled last.
        report(BraviBexUtil.urlImpression, mRation);
        // Every shown ad restarts the cycle timer.
        scheduleNextCycle();
    }

    /**
     * Pings an impression or click of the ration's network; only a ration with a nid is reported.
     */
    public void report(final String url, Ration ration) {
        String nid = ration.getNid();
        // Rations without a nid are never reported.
        if (nid == null) {
            return;
        }
        final Map<String, String> parameters = BraviBexManager.getCommonParameters(getContext(),
                braviBexManager.isTablet(), braviBexManager.getVariant());
        parameters.put("nid", nid);
        parameters.put("type", Integer.toString(ration.getType()));
        // The ping is sent off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BraviBexUtil.pingUrl(url, parameters);
            }
        }).start();
    }

    /**
     * The layout's own size: the full width.
     */
    public int getAdSize() {
        return AD_SIZE_AUTO;
    }

    /**
     * A concrete size for networks that can't fill the full width: a leaderboard on a tablet,
     * a banner otherwise.
     */
    public int getNonAutoAdSize() {
        // Before the config arrives, BraviBex's own tablet flag decides.
        boolean isTablet = (braviBexManager != null) ? braviBexManager.isTablet() : BraviBex.isTablet();
        return isTablet ? AD_SIZE_LEADERBOARD : AD_SIZE_BANNER;
    }

    /**
     * Maps a ration's "size" name to its number; -1 for an unknown name.
     */
    public static int getAdSizeFromString(String size) {
        if ("banner".equalsIgnoreCase(size)) {
            return AD_SIZE_BANNER;
        } else if ("medium_rectangle".equalsIgnoreCase(size)) {
            return AD_SIZE_MEDIUM_RECTANGLE;
        } else if ("iab_banner".equalsIgnoreCase(size)) {
            return AD_SIZE_IAB_BANNER;
        } else if ("leaderboard".equalsIgnoreCase(size)) {
            return AD_SIZE_LEADERBOARD;
        } else if ("auto".equalsIgnoreCase(size)) {
            return AD_SIZE_AUTO;
        }
        // Callers must handle -1 themselves.
        return -1;
    }

    public void pause() {
        mPaused = true;
        // Only the timer stops; the shown ad stays.
        mHandler.removeCallbacks(mRotateRunnable);
    }

    /**
     * Starts at once when no ad is shown yet, otherwise after a cycle.
     */
    public void resume() {
        mPaused = false;
        // Nothing has been shown yet, so rotation starts at once.
        if (mShownAdapter == null) {
            scheduleRotation(0);
        } else {
            scheduleNextCycle();
        }
    }

    public void destroy() {
        // Set first, so adapter callbacks that arrive later return early in handle and show.
        mDestroyed = true;
        mHandler.removeCallbacks(mRotateRunnable);
        if (mShownAdapter != null) {
            mShownAdapter.willDestroy();
        }
        // An adapter still loading that never showed is told too, and the shown one is not told
        // twice.
        if (mAdapter != null && mAdapter != mShownAdapter) {
            mAdapter.willDestroy();
        }
        mShownAdapter = null;
        mAdapter = null;
    }
}
