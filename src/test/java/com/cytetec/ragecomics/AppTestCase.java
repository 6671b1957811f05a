package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.caldania.imagestore.ImageStore;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs in Robolectric against the stand-in server (stubs/run.sh starts
 * it). Static state of the app and its SDK lives as long as the JVM, so after each test it is put
 * back as a new process would find it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

    private static final Object[][] STATICS = {
        {"com.bravibex.BraviBex", "Key", null}, {"com.bravibex.BraviBex", "MainContext", null},
        {"com.bravibex.BraviBex", "Config", null}, {"com.bravibex.BraviBex", "ExtraConfig", null},
        {"com.bravibex.BraviBex", "ConfigListeners", null},
        {"com.bravibex.BraviBex", "ExtraConfigListeners", null},
        {"com.bravibex.BraviBex", "PromotionsListeners", null},
        {"com.bravibex.BraviBex", "IntentListeners", null},
        {"com.bravibex.BraviBex", "Promotions", null}, {"com.bravibex.BraviBex", "sIsTablet", false},
        {"com.bravibex.BraviBex", "sVariant", null}, {"com.bravibex.BraviBex", "sDebug", false},
        {"com.bravibex.BraviBex", "sAdsDisabled", false},
        {"com.bravibex.BraviBex", "sSessionCounts", null},
        {"com.bravibex.BraviBex", "sOverallCounts", null},
        {"com.bravibex.BraviBex", "sActivities", null}, {"com.bravibex.BraviBex", "sSession", null},
        {"com.bravibex.BraviBex", "MainHandler", null}, {"com.bravibex.BraviBex", "sHasBegun", false},
        {"com.bravibex.BraviBexManager", "sConfigExpireTimeout", 1800000L},
        {"com.bravibex.hooks.BraviBexHookManager", "sInstance", null},
        {"com.bravibex.util.BraviBexUtil", "density", -1f},
        {"com.bravibex.adapters.MobclixAdapter", "sStarted", false},
        {"com.mobclix.android.sdk.Mobclix", "applicationId", null},
        {"com.cytetec.ragecomics.ReadManager", "sInstance", null},
        {"com.cytetec.ragecomics.AppRater", "Instance", null},
        {"com.cytetec.ragecomics.RageComicView", "ShowsNewIndicators", false},
        {"com.cytetec.ragecomics.RageComicsFavoritesFragment", "sFavorites", null},
        {"com.cytetec.ragecomics.RageComicsFavoritesFragment", "sFavoriteIds", null},
        {"com.cytetec.ragecomics.RageComicsFavoritesFragment", "sInstances", null},
    };

    /**
     * The app's ImageStore.initialize keeps an earlier test's store, so each test starts a new one
     * here rather than nulling it afterwards: work a test leaves running may still bind a row.
     */
    @Before
    public void mountExternalStorageAndStartImageStore() throws Exception {
        // Every test starts with external storage mounted, whatever an earlier test set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cleared first so initialize builds a new store instead of keeping the earlier test's
        // one.
        setStatic(ImageStore.class, "SharedInstance", null);
        ImageStore.initialize(Storage.getRootCacheDir());
    }

    @After
    public void resetStatics() throws Exception {
        for (Object[] entry : STATICS) {
            setStatic(Class.forName((String) entry[0]), (String) entry[1], entry[2]);
        }
    }

    /**
     * The field must be static and not final. Field.set throws on a static final field even after
     * setAccessible.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Runs the main looper (and its clock) while background work completes. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 20 seconds of wall-clock time. Each pass also moves the looper clock 20 ms
        // and sleeps 20 ms, so a wait makes at most about 1000 passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // The condition is checked before the first idle, so one that is already true returns
            // without running the looper.
            idle(20);
        }
    }

    protected static void idle(long millis) {
        // The order matters. First the scheduled main-thread tasks due within millis run. The
        // sleep then gives background threads real time to post results. The last idle runs what
        // they posted without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pings the stand-in server has received so far, one per line. */
    protected static String serverPings() {
        try {
            // Each call returns every ping since the server started, so tests tell their own apart
            // by a unique parameter.
            return new String(new URL("http://localhost/stub/pings").openStream().readAllBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The post as the stand-in server has it. */
    protected static RageComic fetchComic(String id) throws Exception {
        // This is the request the app makes for one post. The post is the first child under
        // data.children, and an empty children array throws.
        String json = Utils.fetchUrl("http://www.reddit.com/by_id/t3_" + id + ".json");
        return new RageComic(new JSONObject(json).getJSONObject("data").getJSONArray("children")
                .getJSONObject(0).getJSONObject("data"));
    }

    /** The comic screen, opened as a list row opens it. */
    protected static RageComicActivity openComic(RageComic comic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RageComicActivity.class)
                .putExtra(RageComicActivity.ComicKey, Utils.serializeObjectToByteArray(comic));
        // setup() runs create, start, postCreate, resume and visible, so the fragment is live on
        // return.
        return Robolectric.buildActivity(RageComicActivity.class, intent).setup().get();
    }

    /** Clicks the first Featured row once the list has loaded; the intent that opens the comic. */
    protected static Intent clickFirstFeaturedRow(RageComicsTabsActivity tabs) {
        RageComicsFragment featured = (RageComicsFragment)
                tabs.getSupportFragmentManager().findFragmentByTag("featured");
        waitFor("the Featured list", featured::getHasComics);
        shadowOf(featured.getListView()).performItemClick(0);
        // This consumes the started intent. It is null if the click started nothing.
        return shadowOf(tabs).getNextStartedActivity();
    }

    /**
     * Depth-first, parent before children. The first match in child order wins, and null means no
     * match.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the options menu as the action bar would and selects the item; false when the menu
     * has no such item. ActionBarSherlock makes Activity.onCreateOptionsMenu final, so the panel
     * callbacks are used.
     */
    protected static boolean selectMenuItem(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        // Create comes before prepare, as the framework does before showing the menu, so items the
        // app changes in prepare are seen.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        if (menu.findItem(itemId) == null) {
            return false;
        }
        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }
}
