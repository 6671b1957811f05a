/*
 * Sets up process-wide state when the app starts. It flags tablets for the ad library and
 * configures it, points ImageStore at the cache directory, clears old cache files on a background
 * thread and copies the new-indicator preference into RageComicView. It also holds a lazily
 * created WidgetData that can be dropped and rebuilt.
 */
package com.cytetec.ragecomics;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.bravibex.BraviBex;
import com.bravibex.util.Log;
import com.caldania.imagestore.ImageStore;

import java.util.Map;

public class RageComicsApplication extends Application implements BraviBex.ExtraConfigListener {
    public static final String FEATURED_SOURCE = "http://www.reddit.com/r/fffffffuuuuuuuuuuuu/hot.json";
    public static final String NEW_SOURCE = "http://www.reddit.com/r/fffffffuuuuuuuuuuuu/new.json?sort=new";
    public static final String TOP_SOURCE = "http://www.reddit.com/r/fffffffuuuuuuuuuuuu/top.json";
    protected WidgetData mWidgetData;

    @Override
    public void onCreate() {
        super.onCreate();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // This is the smaller screen side in dp. For example, 1600x2560 pixels at density 2.0
        // gives 800, which counts as a tablet, while 720x1280 at 2.0 gives 360.
        int small_side = (int) (Math.min(dm.widthPixels, dm.heightPixels) / dm.density);
        if (small_side >= 728)
            BraviBex.setIsTablet(true);

        BraviBex.addExtraConfigListener(this);
        BraviBex.setContext(this);
        BraviBex.setDebug(false);
        Log.setLevel(Log.NONE);
        BraviBex.setKey("YOUR_BRAVIBEX_KEY");

        // Runs during application startup, before any activity's rows ask the store for
        // thumbnails.
        ImageStore.initialize(Storage.getRootCacheDir());

        // The cleanup runs off the main thread, so file work does not hold up startup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Storage.cleanCacheDirs();
            }
        }).start();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once per process; the default of false hides the markers.
        RageComicView.ShowsNewIndicators = prefs.getBoolean("show_new_option", false);
    }

    @Override
    public void onTerminate() {
        BraviBex.removeExtraConfigListener(this);
        super.onTerminate();
    }

    @Override
    public void onExtraConfigReceived(Map<String, Object> config) {}

    public void clearWidgetData() {
        // The next getWidgetData call creates a fresh instance.
        mWidgetData = null;
        System.gc();
    }

    public WidgetData getWidgetData() {
        if (mWidgetData == null) {
            mWidgetData = new WidgetData();
        }
        return mWidgetData;
    }
}
