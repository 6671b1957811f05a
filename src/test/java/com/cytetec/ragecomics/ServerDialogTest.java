/*
 * Tests the alert dialog that comes with the BraviBex config, along with the key and language
 * lookups that its config values go through. Each start builds the tabs activity and waits until
 * the banner has its extra settings, which marks the config as loaded. Robolectric keeps every
 * dialog shown during a test, so counts over alertDialogs() are cumulative across restarts. The
 * reminder test edits the pending-dialog date through DialogUtil so that a reminder comes due
 * without real waiting.
 */
package com.cytetec.ragecomics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bravibex.BraviBexLayout;
import com.bravibex.dialog.BraviBexAlertDialog;
import com.bravibex.dialog.DialogUtil;
import com.bravibex.util.BraviBexUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerDialogTest extends AppTestCase {

    @Test
    public void configDialogShowsOnceAndItsUrlButtonOpensTheLink() {
        ActivityController<RageComicsTabsActivity> first = startAndWaitForConfig();
        BraviBexAlertDialog dialog = alertDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertEquals("Try Rage Maker", shadowOf(dialog).getTitle().toString());

        // "Get it" dismisses the dialog and opens its URL through a view intent from the activity.
        click(dialog, "Get it");
        idle(20);
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://promo.example/apps/rage-maker", opened.getDataString());
        first.pause().stop().destroy();

        startAndWaitForConfig();
        // Still one dialog in all: the second start shows none, because the dialog was already
        // answered.
        assertEquals(1, alertDialogs().size());
    }

    @Test
    public void remindedDialogComesBackAtALaterStartOnceDue() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<RageComicsTabsActivity> first = startAndWaitForConfig();
        // Choosing the reminder stores the dialog as pending, dated one day ahead in seconds.
        click(alertDialogs().get(0), "Remind me tomorrow");
        first.pause().stop().destroy();
        List<JSONObject> pending = DialogUtil.getPendingDialogs(app);
        assertEquals(1, pending.size());
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        // A delta of 5 seconds allows for time passing between the click and this check.
        assertEquals(tomorrow, pending.get(0).getLong("date"), 5);

        startAndWaitForConfig().pause().stop().destroy();
        idle(200);
        // Before the date is due, a new start shows nothing and leaves the reminder pending.
        assertEquals(1, alertDialogs().size());
        assertEquals(1, DialogUtil.getPendingDialogs(app).size());

        // tomorrow - 86400 - 1 is one second before now, so the reminder is due at the next start.
        pending.get(0).put("date", tomorrow - 86400 - 1);
        DialogUtil.savePendingDialogs(app, pending);
        startAndWaitForConfig();
        waitFor("the reminded dialog", () -> alertDialogs().size() == 2);
        assertEquals("Try Rage Maker", shadowOf(alertDialogs().get(1)).getTitle().toString());
        // Once the reminder has been shown, its pending file is removed.
        waitFor("the pending file to go", () -> !app.getFileStreamPath("BraviBexDialogs").exists());
    }

    @Test
    public void keysAreLookedUpMostSpecificFirstAndStringsByLanguage() throws Exception {
        // Listed from most to least specific; each one is removed after it is checked, so the next
        // check must find the best key still left.
        String[] keys = {"k~android-tablet~b", "k~android~b", "k~android-tablet", "k~android", "k"};
        JSONObject json = new JSONObject().put("k~android-phone", 9);
        for (int i = 0; i < keys.length; i++) {
            json.put(keys[i], i);
        }
        Map<String, Object> map = BraviBexUtil.JSONObjectToMap(json);
        // With false and no suffix, the "-phone" key wins over "k~android" and the plain "k".
        assertEquals(9, BraviBexUtil.getObjectForKey(map, "k", false, null));
        for (int i = 0; i < keys.length; i++) {
            // With true and suffix "b", "-tablet" keys rank above plain "android" ones and the
            // "-phone" key is not chosen, whether the lookup runs on the map or on the JSON.
            assertEquals(i, BraviBexUtil.getObjectForKey(map, "k", true, "b"));
            assertEquals(i, BraviBexUtil.getJSONObjForKey(json, "k", true, "b"));
            map.remove(keys[i]);
            json.remove(keys[i]);
        }

        Map<String, Object> title = BraviBexUtil.JSONObjectToMap(
                new JSONObject("{title: {en: 'Hello', default: 'Hi'}}"));
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            // The string for the default locale's language is used when present, and "default" is
            // used otherwise.
            assertEquals("Hello", BraviBexUtil.getTranslatableStringForKey(title, "title"));
            Locale.setDefault(Locale.GERMAN);
            assertEquals("Hi", BraviBexUtil.getTranslatableStringForKey(title, "title"));
        } finally {
            // Restoring the locale keeps these changes out of other tests.
            Locale.setDefault(saved);
        }
    }

    private static List<BraviBexAlertDialog> alertDialogs() {
        List<BraviBexAlertDialog> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BraviBexAlertDialog) {
                alerts.add((BraviBexAlertDialog) dialog);
            }
        }
        return alerts;
    }

    private static void click(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the label, ignoring case, and the first
        // match is clicked, so the label must pick the intended button.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Returns the controller so the caller can tear the activity down before the next start.
     */
    private ActivityController<RageComicsTabsActivity> startAndWaitForConfig() {
        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        BraviBexLayout banner =
                (BraviBexLayout) controller.get().findViewById(R.id.bravibex_view);
        waitFor("the config", () -> banner.extra != null);
        return controller;
    }
}
