/*
 * Checks what one start of the tabs activity hands out from the fetched configuration. Extra
 * key-value data and a promotions list go to listeners registered with BraviBex, display settings
 * go to the banner layout, and an alert dialog is shown. The two listener fields hold whatever
 * each callback last delivered, so a test clears them before a start it wants to observe. The
 * second test edits the stored config and its timestamp in shared preferences to show that a copy
 * under thirty minutes old is reused and an older one is fetched again.
 */
package com.cytetec.ragecomics;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravibex.BraviBex;
import com.bravibex.BraviBexLayout;
import com.bravibex.dialog.BraviBexAlertDialog;
import com.bravibex.obj.Promotion;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigTest extends AppTestCase {

    private Map<String, Object> data;
    private List<Promotion> promotions;
    /**
     * Each listener only overwrites its field, so a non-null value means at least one delivery
     * since the field was last cleared.
     */
    private final BraviBex.ExtraConfigListener dataListener = config -> data = config;
    private final BraviBex.PromotionsListener promotionsListener = list -> promotions = list;

    /**
     * Runs before each test, so deliveries made while the activity is being set up are caught.
     */
    @Before
    public void listen() {
        BraviBex.addExtraConfigListener(dataListener);
        BraviBex.addPromotionsListener(promotionsListener);
    }

    @Test
    public void bannerFetchesTheConfigAndHandsOutItsParts() {
        RageComicsTabsActivity activity =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        BraviBexLayout banner = (BraviBexLayout) activity.findViewById(R.id.bravibex_view);
        // The three pieces can arrive at different times, so the test waits for all of them before
        // any assertion reads them.
        waitFor("the config", () -> data != null && promotions != null && banner.extra != null);

        assertEquals("stand-in", data.get("source"));
        assertEquals(Arrays.asList("Rage Maker", "Meme Generator", "Troll Quiz"), titles());
        assertEquals(30, banner.extra.cycleTime);
        assertEquals(26, banner.extra.fgRed);
        assertEquals(255, banner.extra.bgAlpha);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof BraviBexAlertDialog));
        // Child views appear only once an ad is actually placed in the banner, which receiving the
        // settings alone does not show.
        waitFor("an ad from the rations", () -> banner.getChildCount() > 0);
    }

    @Test
    public void storedConfigIsUsedForThirtyMinutes() {
        Context app = RuntimeEnvironment.getApplication();
        startAndWaitForPromotions();
        SharedPreferences prefs =
                app.getSharedPreferences(BraviBex.getKey(app), Context.MODE_PRIVATE);
        // The empty default makes the check below fail cleanly instead of throwing when nothing
        // was stored.
        String stored = prefs.getString("config", "");
        assertTrue(stored.contains("Rage Maker"));

        // Twenty minutes is inside the thirty-minute window, so the edited copy with "Kept Maker"
        // should be served without a refetch.
        long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60 * 1000L;
        prefs.edit().putString("config", stored.replace("Rage Maker", "Kept Maker"))
                .putLong("timestamp", twentyMinutesAgo).commit();
        startAndWaitForPromotions();
        assertEquals("Kept Maker", titles().get(0));
        idle(200);
        // An unchanged timestamp after idling shows that no background fetch rewrote the stored
        // copy.
        assertEquals(twentyMinutesAgo, prefs.getLong("timestamp", 0));

        // Thirty-one minutes is past the window, so the next start must fetch again and bring back
        // "Rage Maker".
        prefs.edit().putLong("timestamp", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        startAndWaitForPromotions();
        assertEquals("Rage Maker", titles().get(0));
    }

    private void startAndWaitForPromotions() {
        // Cleared so that the wait below is satisfied only by promotions delivered during this
        // start.
        promotions = null;
        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        waitFor("the promotions", () -> promotions != null);
        // Tears the activity down so the next call starts from a fresh lifecycle.
        controller.pause().stop().destroy();
    }

    /**
     * Keeps the promotions' order, so index 0 is the first promotion; it needs promotions to be
     * non-null.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Promotion promotion : promotions) {
            titles.add(promotion.getTitle());
        }
        return titles;
    }
}
