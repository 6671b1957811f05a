/*
 * Checks the path from the options menu to the promotions list and on to a promotion's link. The
 * test waits until BraviBex reports promotions before it selects the menu item. Robolectric
 * records the activity that the menu starts, and the test then builds that activity itself. It
 * forces the list rows into existence, checks one row's texts and waits for the icons. A click on
 * that row must start a view intent for that promotion's URL.
 */
package com.cytetec.ragecomics;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravibex.BraviBex;
import com.bravibex.activity.BraviBexAppsActivity;
import com.bravibex.view.PromotionView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreAppsTest extends AppTestCase {

    @Test
    public void moreAppsListsThePromotionsAndARowOpensItsUrl() {
        RageComicsTabsActivity tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        // The menu item is only tested once promotions exist, so the apps screen has data to list.
        waitFor("the promotions", BraviBex::getHasPromotions);

        // True means the activity handled the item, which then records an intent rather than
        // starting anything.
        assertTrue(selectMenuItem(tabs, RageComicsTabsActivity.OPTIONS_MENU_MORE_APPS_ITEM_ID));
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(BraviBexAppsActivity.class.getName(), started.getComponent().getClassName());
        BraviBexAppsActivity apps =
                Robolectric.buildActivity(BraviBexAppsActivity.class, started).setup().get();
        ListView list = apps.getListView();
        // Robolectric does no real layout, so the list's child rows are created here before they
        // are counted.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        PromotionView row = (PromotionView) list.getChildAt(1);
        assertEquals("Meme Generator", text(row, 0));
        assertEquals("Caption the classics.", text(row, 1));
        // Icons load asynchronously; in each row the first child is the icon container, whose
        // first child is the ImageView checked here.
        waitFor("the icons", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup icon = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
                if (((ImageView) icon.getChildAt(0)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        // Clicks the same second row, which should open the "Meme Generator" link from its
        // promotion.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://promo.example/apps/meme-generator", opened.getDataString());
    }

    /** The title (0) or text (1) of a promotion row, from its text column. */
    private static String text(View row, int line) {
        // Relies on the row layout: its second child is the text column, holding the title first
        // and the text second.
        ViewGroup column = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        return ((TextView) column.getChildAt(line)).getText().toString();
    }
}
