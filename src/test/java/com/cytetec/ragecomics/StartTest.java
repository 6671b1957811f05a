/*
 * Checks the tabs activity at launch: four action bar tabs from Featured to Favorites and a
 * BraviBexLayout banner. It then selects a tab, runs the activity through pause, stop and destroy,
 * and expects a new instance, built with no saved state, to open on that same tab and its Top
 * rated fragment, tagged top, to load comics.
 */
package com.cytetec.ragecomics;

import com.bravibex.BraviBexLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void startShowsFourTabsAndBannerAndRestoresTheLastTab() {
        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        RageComicsTabsActivity activity = controller.get();
        com.actionbarsherlock.app.ActionBar bar = activity.getSupportActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("Featured", bar.getTabAt(0).getText());
        assertEquals("Favorites", bar.getTabAt(3).getText());
        assertTrue(activity.findViewById(R.id.bravibex_view) instanceof BraviBexLayout);

        bar.setSelectedNavigationItem(2);
        // The new instance below gets no saved Bundle, so the selected tab can come back only from
        // state stored during this lifecycle.
        controller.pause().stop().destroy();

        RageComicsTabsActivity restarted =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        assertEquals(2, restarted.getSupportActionBar().getSelectedNavigationIndex());
        // The fragment may not be added yet when polling starts, hence the null check inside the
        // wait.
        waitFor("the Top rated list", () -> {
            RageComicsFragment top = (RageComicsFragment)
                    restarted.getSupportFragmentManager().findFragmentByTag("top");
            return top != null && top.getHasComics();
        });
    }
}
