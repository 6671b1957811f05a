/*
 * Covers how a comic is opened and shown, either as a row click in the tabs list or as a comic id
 * in an intent. It is shown as sliced panels in a ViewPager or whole in a WebView, depending on
 * the "initially_show" preference and the switch-mode menu item. Several side effects are checked:
 * the comic is marked read and that state is saved, the downloaded image is cached, and the panel
 * rectangles are cached and reused when the comic is opened again. Most checks wait on
 * asynchronous work with waitFor, and the static helpers locate views in the decor view.
 */
package com.cytetec.ragecomics;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OpenComicTest extends AppTestCase {

    @Test
    public void rowOpensTheComicAsPanels() throws Exception {
        // Turns the "new" indicators on so that the test can see that opening a row hides its
        // indicator.
        setStatic(RageComicView.class, "ShowsNewIndicators", true);
        RageComicsTabsActivity tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        RageComicView row = clickRow(tabs, 1);
        assertEquals(View.GONE, row.mNewView.getVisibility());
        assertTrue(ReadManager.isComicRead(tabs, row.getComic()));

        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RageComicActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RageComicActivity> controller =
                Robolectric.buildActivity(RageComicActivity.class, intent).setup();
        RageComicActivity activity = controller.get();
        // The title has its HTML entities decoded before it is shown.
        assertEquals("When the wifi shows <3 bars >:(", activity.getTitle().toString());
        ViewPager pager = waitForPanels(activity, 3);
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        assertEquals(3, find(activity.getWindow().getDecorView(), PageControlView.class).getCount());
        // After panels are shown, the downloaded image exists in the comic image cache.
        assertTrue(Storage.getCachedComicImageFile(row.getComic()).exists());

        File read = tabs.getFileStreamPath(ReadManager.READ_COMICS_FILENAME);
        // The read list is saved asynchronously; its expected length is one comic id followed by a
        // colon, six characters in all.
        waitFor("the read comics saved", () -> read.length() == "q7r2h:".length());
        // Dropping the singleton makes ReadManager load again from the file, which shows that the
        // read state was persisted.
        setStatic(ReadManager.class, "sInstance", null);
        waitFor("the read comics loaded", () -> ReadManager.isComicRead(tabs, row.getComic()));

        // Shown as panels, it comes back as panels whatever the setting says.
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putString("initially_show", "comic").commit();
        // Recreating must keep three panels even though the preference now asks for the whole
        // comic.
        waitForPanels(controller.recreate().get(), 3);
    }

    @Test
    @Config(qualifiers = "large")
    public void rowOpensTheComicInTheInlinePaneOnLargeScreens() {
        RageComicsTabsActivity tabs =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        RageComicView row = clickRow(tabs, 1);
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertTrue(ReadManager.isComicRead(tabs, row.getComic()));
        assertNotNull(tabs.findViewById(R.id.current_comic));
        waitForPanels(tabs, 3);
    }

    @Test
    public void cachedImageIsUsedAndNonImageComicLoadsItsPage() throws Exception {
        RageComic comic = fetchComic("q7r2k");
        // A page image written into the cache before opening yields two panels, unlike the
        // downloaded image, so showing two panels proves the cached file was used.
        Files.write(Storage.getCachedComicImageFile(comic).toPath(),
                SliceRulesTest.png(SliceRulesTest.page(400, 200, 10, 10, 190, 190, 210, 10, 390, 190)));
        waitForPanels(openComic(comic), 2);

        // A comic that is not an image loads its page URL in a WebView instead of panels.
        RageComic web = fetchComic("q7r2g");
        RageComicActivity activity = openComic(web);
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(web.getUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void menuSwitchesBetweenWholeComicAndPanelsAndCachesRects() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("initially_show", "comic").commit();
        RageComic comic = fetchComic("q7r2a");
        RageComicActivity activity = openComic(comic);
        waitFor("the whole comic", () -> whole(activity) != null);
        // The whole-comic HTML refers to the comic's image by file name.
        assertTrue(whole(activity).contains("Rg4kP2a.png"));

        assertTrue(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SWITCH_MODE_ITEM_ID));
        waitForPanels(activity, 3);
        // Switching to panels writes the detected rectangles to a cache file named after the comic
        // id.
        File rects = new File(Storage.getRootCacheDir(), "rects-q7r2a.text");
        assertTrue(rects.exists());
        selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SWITCH_MODE_ITEM_ID);
        idle(100);
        assertNull(find(activity.getWindow().getDecorView(), ViewPager.class));
        assertNotNull(find(activity.getWindow().getDecorView(), WebView.class));

        // A hand-written two-rectangle entry, with two comma-separated rectangles after the count,
        // replaces the cache; reopening in panels mode then shows 2 panels, which shows the
        // rectangles were read from the cache and not detected again.
        Files.writeString(rects.toPath(), "2:0,0,240,283:240,0,480,283");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("initially_show", "panels").commit();
        waitForPanels(openComic(comic), 2);
    }

    @Test
    public void singlePanelComicHasNoPanelsToShow() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("initially_show", "comic").commit();
        RageComicActivity activity = openComic(fetchComic("q7r2f"));
        waitFor("the whole comic", () -> whole(activity) != null);
        selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SWITCH_MODE_ITEM_ID);
        // With fewer than two panels the switch shows this toast and stays on the whole comic.
        waitFor("the toast", () -> ShadowToast.showedToast("Could not find panels in this comic."));
        assertNull(find(activity.getWindow().getDecorView(), ViewPager.class));
        // Afterwards the switch item is no longer handled, so selecting it returns false.
        assertFalse(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SWITCH_MODE_ITEM_ID));
    }

    @Test
    public void comicIdIsFetchedAndShown() {
        // Only the id is passed, so the activity must fetch the comic before it can show its title
        // and panels.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RageComicActivity.class)
                .putExtra(RageComicActivity.ComicIdKey, "q7r2b");
        RageComicActivity activity =
                Robolectric.buildActivity(RageComicActivity.class, intent).setup().get();
        waitForPanels(activity, 4);
        assertEquals("Me & my cat at 3am", activity.getTitle().toString());

        // Clearing the comic also clears the id that the fragment reports.
        activity.mFragment.setComic(null);
        assertNull(activity.mFragment.getComicId());
    }

    private static String whole(RageComicActivity activity) {
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        // Null until the WebView exists and has received HTML through loadDataWithBaseURL; after
        // that, the last HTML loaded.
        return webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null
                ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private RageComicView clickRow(RageComicsTabsActivity tabs, int position) {
        RageComicsFragment featured = (RageComicsFragment)
                tabs.getSupportFragmentManager().findFragmentByTag("featured");
        // Rows exist only after the fragment has its comics, so clicking earlier would find no
        // child at the position.
        waitFor("the list", featured::getHasComics);
        ListView list = featured.getListView();
        RageComicView row = (RageComicView) list.getChildAt(position);
        // The position doubles as the item id in the click.
        list.performItemClick(row, position, position);
        return row;
    }

    private static ViewPager waitForPanels(android.app.Activity activity, int count) {
        waitFor(count + " panels", () -> {
            ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
            // All three conditions must hold, because the pager can exist before its adapter is
            // set or before the adapter has all its panels.
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == count;
        });
        return find(activity.getWindow().getDecorView(), ViewPager.class);
    }
}
