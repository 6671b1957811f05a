/*
 * Tests the BraviBex hook layer, in which named events map to handler lists parsed from JSON and
 * each handler is bound to a provider code and a function such as logging or a fullscreen ad. The
 * first test runs it through the app: it opens a comic, then waits for the event's log line and
 * for an impression ping tagged with this instance's marker. The second checks the period,
 * counting and minimum rules of shouldRun directly. The third loads a hand-written config and
 * checks the order and fallback of plain and rationable handlers, reading the results from
 * Robolectric's captured log.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.Intent;

import com.bravibex.BraviBex;
import com.bravibex.hooks.BraviBexHook;
import com.bravibex.hooks.BraviBexHookManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HooksTest extends AppTestCase {

    /**
     * The nanoTime suffix makes each marker unique, so pings or ad ids left by other tests cannot
     * satisfy these waits.
     */
    private final String marker = "d" + System.nanoTime();

    @Test
    public void openingAComicLogsItAndShowsAFullscreenAdFromTheConfig() throws Exception {
        // Impression pings sent after this call carry v=<marker>, which the wait below matches.
        BraviBex.setVariant(marker);
        ActivityController<RageComicsTabsActivity> tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        // The hooks config counts as loaded once the session-start log line has been written.
        waitFor("the hooks config", () -> !logs("onStartSession with key STANDINFLURRYKEY0001").isEmpty());
        Intent open = clickFirstFeaturedRow(tabs.get());
        String comicId = RageComicActivity.getComicFromIntent(open).getComicId();
        tabs.pause();
        Robolectric.buildActivity(RageComicActivity.class, open).setup();

        // Exactly one line: opening the comic logs its event once and not again on setup.
        assertEquals(1, logs("logEvent Comic {id=" + comicId + "}").size());
        // Which of the three fullscreen network ids is chosen is not fixed, so the pattern accepts
        // any of them, each with the "h-" prefix.
        waitFor("the fullscreen ad impression", () -> serverPings().lines().anyMatch(line ->
                line.startsWith("PING /api/v1/impression") && line.contains("v=" + marker)
                        && line.matches(".*nid=h-(mopub-full|inmobi-interstitial|mobclix-full).*")));
    }

    @Test
    public void shouldRunFollowsPeriodCountingAndMinimums() throws Exception {
        BraviBexHook everyTime = hook("{}");
        BraviBexHook perSession = hook("{period: 3, counting: 2}");
        BraviBexHook overall = hook("{period: 3, counting: 3}");
        BraviBexHook unknownCounting = hook("{period: 3, counting: 9}");
        BraviBexHook minimums = hook("{min_per_session: 2, min_overall: 4}");

        // From these cases, the first argument is checked against overall rules and the second
        // against per-session ones: with period 3, counting 2 runs on a second argument of 3 or 6
        // but not 4, and counting 3 runs on a first argument of 6 but not 5.
        assertTrue(everyTime.shouldRun(1, 1));
        assertTrue(perSession.shouldRun(4, 3) && perSession.shouldRun(1, 6));
        assertFalse(perSession.shouldRun(3, 4));
        assertTrue(overall.shouldRun(6, 1));
        assertFalse(overall.shouldRun(5, 3));
        // Counting 9 matches neither mode, and the hook does not run even at (3, 3), where both
        // counts are multiples of the period.
        assertFalse(unknownCounting.shouldRun(3, 3));
        // Minimums 2 per session and 4 overall: (4, 2) meets both, (9, 1) fails the session
        // minimum, and (3, 9) fails the overall one.
        assertTrue(minimums.shouldRun(4, 2));
        assertFalse(minimums.shouldRun(9, 1));
        assertFalse(minimums.shouldRun(3, 9));
    }

    @Test
    public void handlersRunPlainFirstThenRationedFallingBackByPriority() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives BraviBex a resumed activity before any event fires, ahead of loading the config.
        BraviBex.onActivityResumed(activity);
        // Provider 4 has no key, and under 'Level' it is the first rationable handler, at
        // percentage 100; providers 2 and 3 follow it, and the plain log handler comes last.
        BraviBexHookManager.getInstance().parseConfigurationJson(new JSONObject("{providers: ["
                + "{code: 1, key: 'flurry'}, {code: 2, key: 'mobclix'}, {code: 3, key: 'inmobi'}, {code: 4}],"
                + "hooks: [{name: 'Level', handlers: ["
                + "  {provider: 4, function: 'fullscreenAd', rationable: true, percentage: 100},"
                + "  {provider: 2, function: 'fullscreenAd', rationable: true, nid: 'mobclix-" + marker + "'},"
                + "  {provider: 3, function: 'interstitialAd', rationable: true},"
                + "  {provider: 1, function: 'log'}]},"
                + " {name: 'Bonus', handlers: [{provider: 3, function: 'interstitialAd', nid: 'inmobi-" + marker + "'},"
                + "  {provider: 1, function: 'log'}]},"
                + " {name: 'Tick', period: 2, counting: 2, handlers: [{provider: 1, function: 'log'}]}]}"));

        BraviBex.logEventWithName("Level");
        // Collects both prefixes in log order, so the log line ahead of the interstitial creation
        // shows that the plain handler ran first although it is listed last.
        List<String> order = logs("logEvent Level null", "MoPubInterstitial created");
        assertEquals("logEvent Level null", order.get(0));
        assertEquals(2, order.size());
        waitFor("the Mobclix impression", () -> serverPings().contains("nid=mobclix-" + marker));
        // Provider 4's attempt fails for lack of a key and falls back to provider 2, whose
        // impression carries its nid; provider 3 is never tried, so no IMAdInterstitial line
        // appears.
        assertEquals(1, logs("no ad unit id, interstitial failed").size());
        assertTrue(logs("IMAdInterstitial").isEmpty());

        BraviBex.logEventWithName("Bonus");
        waitFor("the InMobi impression", () -> serverPings().contains("nid=inmobi-" + marker));
        assertTrue(logs("logEvent Bonus").isEmpty());

        // 'Tick' has period 2 and per-session counting, so session counts 1 and 2 give a single
        // run, on the second event.
        BraviBex.logEventWithName("Tick");
        BraviBex.logEventWithName("Tick");
        assertEquals(1, logs("logEvent Tick").size());
    }

    private static BraviBexHook hook(String json) throws Exception {
        return new BraviBexHook(new JSONObject(json));
    }

    /**
     * Returns the messages of all captured log entries that start with any of the prefixes, in log
     * order; a message matching two prefixes is added twice.
     */
    private static List<String> logs(String... starts) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String start : starts) {
                if (item.msg.startsWith(start)) {
                    found.add(item.msg);
                }
            }
        }
        return found;
    }
}
