/*
 * Tests the ad banner of the tabs screen against the local test server. Each test either lets the
 * SDK use the server's config or writes a cached config with storeConfig, then builds
 * RageComicsTabsActivity. It drives the main looper with waitFor, idle and advance, and counts the
 * server's recorded pings with pings(). A per-instance tag goes into the device id or the ration
 * nids, so pings left in the server's log by earlier tests are not counted. The last test checks
 * PriorityList's choice order directly, with no activity.
 */
package com.cytetec.ragecomics;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravibex.BraviBex;
import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Ration;
import com.bravibex.util.PriorityList;
import com.mopub.mobileads.MoPubView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BannerTest extends AppTestCase {

    /**
     * Unique per test instance because it comes from the nanosecond clock. Put into ANDROID_ID or
     * appended to a nid, it lets pings() match only this test's lines, since the server's log
     * keeps the pings of every earlier test.
     */
    private final String tag = Long.toString(System.nanoTime());

    @Test
    public void bannerShowsAdsEachCycleWhileTheActivityRuns() {
        // The device id becomes the tag, so this test's impressions carry did=<tag> and can be
        // counted apart from any others.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, tag);
        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        BraviBexLayout banner = banner(controller.get());
        // Both checks are needed: the ad view can be in place before its impression ping has
        // reached the server.
        waitFor("an ad and its impression",
                () -> banner.getChildCount() > 0 && pings("impression", "did=" + tag) == 1);

        // Thirty seconds of looper time is treated here as one refresh cycle, after which exactly
        // one more impression must arrive.
        advance(Duration.ofSeconds(30));
        waitFor("the next ad's impression", () -> pings("impression", "did=" + tag) == 2);

        // While the activity is paused, two minutes pass and the count must stay at 2, so
        // refreshing has to stop on pause.
        controller.pause();
        advance(Duration.ofMinutes(2));
        assertEquals(2, pings("impression", "did=" + tag));
        // After resuming, one more cycle must bring exactly one new impression, for 3 in all.
        controller.resume();
        advance(Duration.ofSeconds(30));
        waitFor("an ad after resuming", () -> pings("impression", "did=" + tag) == 3);

        // After destroy, another two minutes must add no impression, so the count stays at 3.
        controller.pause().stop().destroy();
        advance(Duration.ofMinutes(2));
        assertEquals(3, pings("impression", "did=" + tag));
    }

    @Test
    public void customAdShowsItsImageAndATapOpensItsLink() throws Exception {
        // A single ration with weight 1 and priority 1 is the only choice. location_on is 1 here,
        // while the other tests pass 0, and the custom ping below must carry the location.
        storeConfig(new JSONArray("[{nid: 'c-custom-" + tag + "', type: 9, weight: 1,"
                + " priority: 1, key: 'house', size: 'iab_banner'}]"), 1);
        Application app = RuntimeEnvironment.getApplication();
        // The permission and a last known GPS fix give the SDK a location to send.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The German locale writes decimals with a comma, yet the ping asserted below has dots, so
        // the coordinates must not be formatted with the default locale. The finally block
        // restores the locale because it is shared by the whole JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        RageComicsTabsActivity activity;
        try {
            activity = Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
            waitFor("the custom ad", () -> banner(activity).getChildCount() > 0);
        } finally {
            Locale.setDefault(locale);
        }
        // Each coordinate has six decimals, and the two are joined by a comma.
        assertEquals(1, pings("custom", "location=52.520000,13.405000"));
        BraviBexLayout banner = banner(activity);
        ViewGroup ad = (ViewGroup) banner.getChildAt(0);
        assertNotNull(((ImageView) ad.getChildAt(0)).getDrawable());
        // The width is 468 dp turned into pixels and truncated to an int; at density 1.5 that
        // gives 702.
        assertEquals((int) (468 * activity.getResources().getDisplayMetrics().density),
                ad.getLayoutParams().width);

        // The tap must send a click ping for this nid and start an ACTION_VIEW intent for the ad's
        // link. Both are waited for because they may come from background work.
        ad.performClick();
        waitFor("the click ping", () -> pings("click", "nid=c-custom-" + tag) == 1);
        waitFor("the link to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://promo.example/apps/rage-maker", opened.getDataString());
    }

    @Test
    public void everyBannerNetworkOfTheConfigShowsItsAd() throws Exception {
        // Every ration the server lists is tried alone, in its own activity.
        JSONArray rations = serverConfig().getJSONArray("rations");
        for (int i = 0; i < rations.length(); i++) {
            JSONObject ration = rations.getJSONObject(i);
            int type = ration.getInt("type");
            // Rations without a key are skipped, and so are types 16 and 17. Every other ration
            // must show a view and send exactly one impression.
            if (!ration.has("key") || type == 16 || type == 17) {
                continue;
            }
            String nid = ration.getString("nid") + "-" + tag;
            // The tagged nid makes this ration's count start from zero, and location is off.
            storeConfig(new JSONArray().put(ration.put("nid", nid)), 0);
            ActivityController<RageComicsTabsActivity> controller =
                    Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
            waitFor(nid + " shown", () -> pings("impression", "nid=" + nid) == 1
                    && banner(controller.get()).getChildCount() > 0);
            // The activity is torn down before the next ration's config is stored and a new screen
            // is built.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void failingAdapterRollsOverToTheNextPriority() throws Exception {
        // Only c-mobclix has weight, so the dart picks it first. It has no key and is the failing
        // adapter. The rollover by priority then goes to c-mopub (priority 2) and stops there, so
        // c-admob (priority 3) is never tried.
        storeConfig(new JSONArray(
                "[{nid: 'c-admob-" + tag + "', type: 1, weight: 0, priority: 3, key: 'k'},"
                + "{nid: 'c-mopub-" + tag + "', type: 1001, weight: 0, priority: 2, key: 'k'},"
                + "{nid: 'c-mobclix-" + tag + "', type: 11, weight: 1, priority: 1}]"), 0);
        BraviBexLayout banner =
                banner(Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get());
        waitFor("the MoPub ad", () -> pings("impression", "nid=c-mopub-" + tag) == 1);
        // The banner's view must be the MoPub one, and the other two rations must show no
        // impression.
        assertTrue(banner.getChildAt(0) instanceof MoPubView);
        assertEquals(0, pings("impression", "nid=c-mobclix-" + tag));
        assertEquals(0, pings("impression", "nid=c-admob-" + tag));
    }

    @Test
    public void priorityListDartsByWeightAndRollsOverByPriority() throws Exception {
        // The list is given in the order priority 3, 2, 1, and only second has weight. So the dart
        // must pick second. getNextByPriority then walks up the priorities, skipping the darted
        // ration: first (1), third (3), then null.
        Ration first = ration(1, 0);
        Ration second = ration(2, 1);
        Ration third = ration(3, 0);
        PriorityList<Ration> list = new PriorityList<>(Arrays.asList(third, second, first));
        assertSame(second, list.getNextByDart());
        assertSame(first, list.getNextByPriority());
        assertSame(third, list.getNextByPriority());
        assertNull(list.getNextByPriority());
        // reset clears what has been used, so the walk starts again at priority 1 and now includes
        // second.
        list.reset();
        assertSame(first, list.getNextByPriority());
        assertSame(second, list.getNextByPriority());

        // Weights 1 and 3 give light a quarter of the draws, about 1000 of 4000. The window from
        // 700 to 1300 allows for random spread.
        Ration light = ration(1, 1);
        PriorityList<Ration> weighted = new PriorityList<>(Arrays.asList(light, ration(2, 3)));
        int lightPicks = 0;
        for (int i = 0; i < 4000; i++) {
            lightPicks += weighted.getNextByDart() == light ? 1 : 0;
        }
        assertTrue("light picked " + lightPicks + " of 4000", lightPicks > 700 && lightPicks < 1300);
    }

    private static Ration ration(int priority, int weight) throws Exception {
        return new Ration(new JSONObject().put("priority", priority).put("weight", weight),
                false, null);
    }

    /** Stores the stand-in config with these rations as the SDK's fresh cached config. */
    private static void storeConfig(JSONArray rations, int locationOn) throws Exception {
        // Starts from the server's own config, then replaces the rations and the location flag and
        // drops the dialog and hooks entries. The config goes into the preferences file named by
        // BraviBex.getKey with a current timestamp. commit writes it at once, before the activity
        // is built.
        Context app = RuntimeEnvironment.getApplication();
        JSONObject config = serverConfig();
        config.put("rations", rations);
        config.getJSONObject("extra").put("location_on", locationOn);
        config.remove("dialog");
        config.remove("hooks");
        app.getSharedPreferences(BraviBex.getKey(app), Context.MODE_PRIVATE).edit()
                .putString("config", config.toString())
                .putLong("timestamp", System.currentTimeMillis()).commit();
    }

    private static JSONObject serverConfig() throws Exception {
        // Each call fetches a new copy, so callers may change it freely.
        return new JSONObject(new String(
                new URL("https://localhost/api/v1/config").openStream().readAllBytes()));
    }

    private static BraviBexLayout banner(RageComicsTabsActivity activity) {
        return (BraviBexLayout) activity.findViewById(R.id.bravibex_view);
    }

    /** Runs the main looper's clock forward, then lets background pings land. */
    private static void advance(Duration duration) {
        // idleFor moves the looper clock forward by the whole duration and runs the tasks that
        // come due. idle(500) then sleeps in real time so pings sent from other threads can reach
        // the server.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle(500);
    }

    private static int pings(String kind, String param) {
        try {
            int count = 0;
            // Each log line is one ping and must start with the kind's path and a space. Spaces
            // become '&', and a trailing '&' is added, so param matches only as a whole field:
            // "did=12" does not match "did=123".
            for (String line : serverPings().split("\n")) {
                if (line.startsWith("PING /api/v1/" + kind + " ")
                        && (line.replace(' ', '&') + "&").contains("&" + param + "&")) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
