/*
 * Robolectric tests of the rating prompt. Each test seeds the launch count and first-launch time
 * into the "AppRater" preferences, then starts the tabs activity or calls registerAppStarted and
 * looks among the shown dialogs for the one titled "Rate Rage Comics". Buttons are found by label
 * in the dialog's view tree and clicked, which must close the dialog. The tests check the launch
 * and day thresholds, the market link, the three-day remind-later delay and that a refusal or a
 * rating stops further prompts.
 */
package com.cytetec.ragecomics;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppRaterTest extends AppTestCase {

    /**
     * A long, so days * DAY cannot overflow int: 30 days is about 2.6 billion ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void seventhLaunchAfterTenDaysAsksToRateAndRateOpensTheMarket() {
        // Six launches stored, ten days old; this launch is the seventh.
        seed(6, 10);
        RageComicsTabsActivity tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        Dialog dialog = raterDialog();
        assertNotNull(dialog);
        press(dialog, "Rate Rage Comics");
        Intent market = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.cytetec.ragecomics", market.getDataString());
        assertFalse(dialog.isShowing());

        // Only the count and date are seeded here, so the prompt stays away because rating was
        // recorded apart from them.
        seed(20, 30);
        Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        assertNull(raterDialog());
    }

    @Test
    public void thresholdsRemindLaterAndNoThanks() {
        AppRater rater = AppRater.getInstance(
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get());
        // Each case is one short: five launches, then nine days; both thresholds must be met.
        seed(5, 10);
        rater.registerAppStarted();
        assertNull(raterDialog());
        seed(6, 9);
        rater.registerAppStarted();
        assertNull(raterDialog());

        seed(6, 10);
        rater.registerAppStarted();
        press(raterDialog(), "Remind me later");
        long until = prefs().getLong("dont_show_until", 0);
        // Three days from now, allowing a minute of slack.
        assertEquals(System.currentTimeMillis() + 3 * DAY, until, 60000);
        rater.registerAppStarted();
        assertNull(raterDialog());

        // A remind-later time just passed lets the prompt show again.
        prefs().edit().putLong("dont_show_until", System.currentTimeMillis() - 1).commit();
        rater.registerAppStarted();
        press(raterDialog(), "No, thanks");
        // With the delay cleared, the prompt still stays away after No, thanks.
        prefs().edit().putLong("dont_show_until", 0).commit();
        rater.registerAppStarted();
        assertNull(raterDialog());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppRater", 0);
    }

    private static void seed(int launches, int days) {
        // The extra minute puts the first launch past the day threshold, not on it.
        prefs().edit().putInt("launch_count", launches)
                .putLong("initial_launch", System.currentTimeMillis() - days * DAY - 60000)
                .commit();
    }

    private static Dialog raterDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The title is a CharSequence that may be null, so String.valueOf is used before
            // comparing.
            if (dialog.isShowing() && "Rate Rage Comics".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return dialog;
            }
        }
        return null;
    }

    private static void press(Dialog dialog, String label) {
        find(dialog.getWindow().getDecorView(), label).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search returning the first Button whose text equals the label, or null.
     */
    private static View find(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii ++) {
                View found = find(((ViewGroup) view).getChildAt(ii), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
