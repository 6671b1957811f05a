/*
 * Drives the settings screen under Robolectric the way a user reaches it, from the tabs activity's
 * menu, then taps preferences and picks list entries in the dialogs they raise. The first test
 * expects that confirming a switch to Light restarts the tabs activity with
 * FLAG_ACTIVITY_CLEAR_TOP in the light theme, and that cancelling a later switch to Dark leaves
 * both the stored preference and the list's value at light. The second expects that toggling
 * show_new_option sets the reload result code and that passing it back to the tabs activity
 * redraws the Featured list with its new marks showing. Each activity's theme is told by the
 * colour newViewColor resolves.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Expected values of R.attr.newViewColor in each theme, so comparing the resolved colour tells
     * which theme an activity was built in.
     */
    private static final int DARK_NEW_COLOR = 0xFFFF8A3D;
    private static final int LIGHT_NEW_COLOR = 0xFFC2410C;

    @Test
    public void themeChangeRestartsTheAppInTheNewThemeAndCancelKeepsTheOld() {
        RageComicsTabsActivity tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        // A fresh start is expected in the dark theme.
        assertEquals(DARK_NEW_COLOR, newViewColor(tabs));
        SettingsActivity settings = openSettings(tabs);
        assertNotNull(settings.findPreference("initially_show"));

        choose(settings, "theme_option", "Light");
        // choose has already dismissed the list dialog, so the latest dialog here is the one the
        // change raised; its positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(RageComicsTabsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Robolectric only records started intents, so the restarted activity is built by hand
        // from the captured one.
        RageComicsTabsActivity light =
                Robolectric.buildActivity(RageComicsTabsActivity.class, restart).setup().get();
        assertEquals(LIGHT_NEW_COLOR, newViewColor(light));

        choose(settings, "theme_option", "Dark");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(20);
        // Both the stored string and the ListPreference must still read light, so the negative
        // button may leave neither at dark.
        assertEquals("light", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("theme_option", null));
        assertEquals("light", ((ListPreference) settings.findPreference("theme_option")).getValue());
        // A new tabs activity built with no intent still comes up light, so the confirmed theme
        // persists across launches.
        assertEquals(LIGHT_NEW_COLOR, newViewColor(
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get()));
    }

    @Test
    public void showNewReturnsReloadAndTheListRedrawsWithNewMarks() {
        RageComicsTabsActivity tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        RageComicsFragment featured = (RageComicsFragment)
                tabs.getSupportFragmentManager().findFragmentByTag("featured");
        // Row 0 must be laid out before its mark can be read, so the wait needs both loaded comics
        // and at least one child.
        waitFor("the Featured list", () -> featured.getHasComics()
                && featured.getListView().getChildCount() > 0);
        RageComicView row = (RageComicView) featured.getListView().getChildAt(0);
        assertEquals(View.GONE, row.mNewView.getVisibility());

        SettingsActivity settings = openSettings(tabs);
        click(settings, "show_new_option");
        ShadowActivity shadow = shadowOf(settings);
        // The result code is read before finish, so the settings screen must set it as soon as the
        // option changes.
        assertEquals(SettingsActivity.REQUIRES_RELOAD_RESULT_CODE, shadow.getResultCode());

        settings.finish();
        // receiveResult delivers the code to the tabs activity as if settings had returned it; the
        // intent only names the target and the data is null.
        shadowOf(tabs).receiveResult(
                new Intent(tabs, SettingsActivity.class), shadow.getResultCode(), null);
        idle(20);
        // Row 0 is fetched again because the redraw can replace the row view read earlier.
        RageComicView redrawn = (RageComicView) featured.getListView().getChildAt(0);
        assertEquals(View.VISIBLE, redrawn.mNewView.getVisibility());
    }

    /**
     * Selects the Settings menu item, checks the tabs activity started it for a result with
     * SETTINGS_REQUEST_CODE, clears that recorded start so later reads of started activities see
     * only new ones, and builds SettingsActivity from the same intent.
     */
    private static SettingsActivity openSettings(Activity tabs) {
        assertTrue(selectMenuItem(tabs, RageComicsTabsActivity.OPTIONS_MENU_SETTINGS_ITEM_ID));
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(RageComicsTabsActivity.SETTINGS_REQUEST_CODE, started.requestCode);
        shadowOf(tabs).clearNextStartedActivities();
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    private static Preference click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // getOrder is used as the list position, which matches only while preferences sit in the
        // order they were added with nothing placed before them; parent and view are passed as
        // null.
        settings.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
        return preference;
    }

    private static void choose(SettingsActivity settings, String key, String entry) {
        ListPreference preference = (ListPreference) click(settings, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is lowercased to find its value, "Light" giving "light"; an entry with no such
        // value gives index -1.
        int index = preference.findIndexOfValue(entry.toLowerCase());
        shadowOf(dialog).clickOnItem(index);
        // Dismissing the list dialog here lets callers' getLatestAlertDialog return the dialog
        // raised by the change instead.
        dialog.dismiss();
        idle(20);
    }

    private static int newViewColor(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference is followed down to the final colour, and value.data
        // holds it as an ARGB int.
        activity.getTheme().resolveAttribute(R.attr.newViewColor, value, true);
        return value.data;
    }
}
