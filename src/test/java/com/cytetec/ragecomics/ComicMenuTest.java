/*
 * Tests the comic screen's options menu and the favorites tab. The menu tests cover saving images
 * and sharing by link, by image and as a Facebook feed post. The favorites tests cover adding,
 * reordering, deleting and reloading favorites. Comics come from fetchComic on the test server and
 * open through openComic; for image comics it waits until the image has loaded, so menu actions
 * have a bitmap to use. Results are read back from files on external storage, toasts, started
 * intents and the Facebook log lines. Favorites are checked both in Favorites/favorites.json,
 * through savedIds, and in the list the tabs screen shows, through shownIds.
 */
package com.cytetec.ragecomics;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComicMenuTest extends AppTestCase {

    private static RageComicActivity openComic(String id) throws Exception {
        RageComic comic = fetchComic(id);
        RageComicActivity activity = openComic(comic);
        RageComicFragment fragment = activity.mFragment;
        // Only image comics wait, because other posts have no comic image to load.
        if (comic.isImage()) {
            waitFor("the comic image", () -> fragment.mComicImage != null && !fragment.mIsLoading);
        }
        return activity;
    }

    private static Bitmap decodePng(File file) throws Exception {
        // decodeByteArray returns null for bytes that are not an image, so assertNotNull on the
        // result checks that a real image was written.
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void saveImageWritesNumberedPngsAndToastsThePath() throws Exception {
        RageComicActivity activity = openComic("q7r2h");
        File dir = Utils.getExternalStorageDirectory();
        File first = new File(dir, "When_the_wifi_shows_3_bars.png");
        // A second save of the same comic must add -1 before .png instead of overwriting the first
        // file.
        File second = new File(dir, "When_the_wifi_shows_3_bars-1.png");

        assertTrue(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SAVE_IMAGE_ITEM_ID));
        waitFor("the saved toast", () -> ShadowToast.showedToast("Image saved to " + first));
        assertTrue(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SAVE_IMAGE_ITEM_ID));
        waitFor("the second toast", () -> ShadowToast.showedToast("Image saved to " + second));
        assertNotNull(decodePng(first));
        assertNotNull(decodePng(second));

        // With storage unmounted, saving must toast the storage message and write no -2 file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SAVE_IMAGE_ITEM_ID));
        waitFor("the storage toast",
                () -> ShadowToast.showedToast("External storage is not available."));
        assertFalse(new File(dir, "When_the_wifi_shows_3_bars-2.png").exists());
    }

    @Test
    public void shareSendsLinkImageAndFacebookPostAfterSignIn() throws Exception {
        RageComicActivity activity = openComic("q7r2a");
        assertTrue(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SHARE_ITEM_ID));
        // Share wraps a text intent in a chooser; chosen checks the chooser and unwraps it to
        // reach the link.
        Intent link = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://rage.gs/r/q7r2a", link.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing the image writes it to .tmp/comic.png on external storage and passes that file
        // as EXTRA_STREAM. The chooser starts only after that work, so the test waits for it.
        assertTrue(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SHARE_IMAGE_ITEM_ID));
        waitFor("the image chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent image = chosen(shadowOf(activity).getNextStartedActivity());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(Utils.getExternalStorageDirectory(), ".tmp/comic.png"),
                new File(stream.getPath()));
        assertNotNull(decodePng(new File(stream.getPath())));

        assertTrue(selectMenuItem(activity, RageComicFragment.OPTIONS_MENU_SHARE_FACEBOOK_ITEM_ID));
        waitFor("the feed post", () -> facebookLog().contains("link = http://ragecomics.com/r/q7r2a"));
        // The sign-in line must come before the feed dialog is opened.
        assertTrue(facebookLog().indexOf("signed in") < facebookLog().indexOf("dialog \"feed\""));
        assertTrue(facebookLog().contains("name = Every single morning"));

        // q7r2g's share text is its own url, both in the plain share and in the Facebook post.
        String url = fetchComic("q7r2g").getUrl();
        RageComicActivity web = openComic("q7r2g");
        assertTrue(selectMenuItem(web, RageComicFragment.OPTIONS_MENU_SHARE_ITEM_ID));
        assertEquals(url,
                chosen(shadowOf(web).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        // After the log is cleared, a second post must log no "authorize" line, because the
        // sign-in from the first post is reused.
        ShadowLog.clear();
        assertTrue(selectMenuItem(web, RageComicFragment.OPTIONS_MENU_SHARE_FACEBOOK_ITEM_ID));
        waitFor("the second post", () -> facebookLog().contains("link = " + url));
        assertFalse(facebookLog().contains("authorize"));
    }

    @Test
    public void favoritesAreListedReorderedDeletedAndSurviveARestart() throws Exception {
        // Each comic can be added only once. The second selection returns false because the item
        // is missing from the menu or the select is not handled.
        for (String id : new String[] {"q7r2a", "q7r2g", "q7r2e", "q7r2b"}) {
            RageComicActivity comic = openComic(id);
            assertTrue(selectMenuItem(comic, RageComicFragment.OPTIONS_MENU_ADD_FAVORITE_ITEM_ID));
            assertFalse(selectMenuItem(comic, RageComicFragment.OPTIONS_MENU_ADD_FAVORITE_ITEM_ID));
        }
        File image = new File(Utils.getExternalStorageDirectory(), "Favorites/q7r2b-Tz8mQ1b.png");
        waitFor("the stored image", () -> image.length() > 0);
        // The saved order is newest first: q7r2b, added last, comes first.
        waitFor("the saved list", () -> savedIds().equals("q7r2b q7r2e q7r2g q7r2a"));

        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup();
        RageComicsTabsActivity tabs = controller.get();
        // Navigation index 3 is the favorites tab; after the restart the same index must be
        // selected again.
        tabs.getSupportActionBar().setSelectedNavigationItem(3);
        idle(50);
        assertEquals("q7r2b q7r2e q7r2g q7r2a", shownIds(tabs));

        // Starting from b e g a: moving row 3 up gives b e a g, moving row 0 down gives e b a g,
        // and deleting row 1 removes q7r2b and its image file.
        longPressAndChoose(tabs, 3, "Move up");
        waitFor("moved up", () -> savedIds().equals("q7r2b q7r2e q7r2a q7r2g"));
        longPressAndChoose(tabs, 0, "Move down");
        waitFor("moved down", () -> savedIds().equals("q7r2e q7r2b q7r2a q7r2g"));
        longPressAndChoose(tabs, 1, "Delete");
        waitFor("deleted", () -> savedIds().equals("q7r2e q7r2a q7r2g"));
        assertFalse(image.exists());
        assertEquals("q7r2e q7r2a q7r2g", shownIds(tabs));

        controller.pause().stop().destroy();
        // Clearing the static caches makes the new screen read the favorites back from the file,
        // as a new process would.
        setStatic(RageComicsFavoritesFragment.class, "sFavorites", null);
        setStatic(RageComicsFavoritesFragment.class, "sFavoriteIds", null);
        RageComicsTabsActivity restarted =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        idle(50);
        assertEquals(3, restarted.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("q7r2e q7r2a q7r2g", shownIds(restarted));
        // Row 2 is q7r2g, which comes back from the file with no thumbnail.
        RageComicView row = (RageComicView) favoritesList(restarted).getChildAt(2);
        assertEquals("[META] Posting rules & FAQ", row.mTitleView.getText().toString());
        assertNull(row.getComic().getThumbnail());
        // Each reloaded comic must match the server's copy in title, url, domain, created time and
        // thumbnail; each side is joined into one string and compared.
        for (int ii = 0; ii < 3; ii ++) {
            RageComic restored = (RageComic) favoritesList(restarted).getItemAtPosition(ii);
            RageComic original = fetchComic(restored.getComicId());
            assertEquals(original.getTitle() + original.getUrl() + original.getDomain()
                    + original.getCreated() + original.getThumbnail(), restored.getTitle()
                    + restored.getUrl() + restored.getDomain() + restored.getCreated()
                    + restored.getThumbnail());
        }
        assertFalse(RageComicsFavoritesFragment.isComicFavorite(fetchComic("q7r2b")));
    }

    @Test
    public void aBadFavoriteIsSkippedAndAnUnreadableFileKeptAside() throws Exception {
        File file = new File(Utils.getExternalStorageDirectory(), "Favorites/favorites.json");
        file.getParentFile().mkdirs();
        // The middle entry has only a comicId. It must be skipped while the two full entries load.
        Files.writeString(file.toPath(), new JSONArray().put(favorite("q7r2e"))
                .put(new JSONObject().put("comicId", "q7r2a")).put(favorite("q7r2g")).toString());
        assertTrue(RageComicsFavoritesFragment.isComicFavorite(fetchComic("q7r2g")));
        assertFalse(RageComicsFavoritesFragment.isComicFavorite(fetchComic("q7r2a")));

        // With sFavorites cleared, the next add reads the file again, which now holds cut-off
        // JSON.
        setStatic(RageComicsFavoritesFragment.class, "sFavorites", null);
        Files.writeString(file.toPath(), "[{\"comicId\": \"q7r2e\"");
        // Adding to an unreadable file must start a new list holding only q7r2b, and keep the old
        // text beside it as favorites.json.bad.
        RageComicsFavoritesFragment.addFavoriteComic(fetchComic("q7r2b"));
        waitFor("the new list", () -> savedIds().equals("q7r2b"));
        assertEquals("[{\"comicId\": \"q7r2e\"",
                Files.readString(new File(file.getPath() + ".bad").toPath()));
    }

    private static JSONObject favorite(String id) throws Exception {
        return new JSONObject().put("domain", "i.imgur.com").put("url", "http://i.imgur.com/" + id + ".png")
                .put("created", 1335010000000L).put("title", id).put("comicId", id);
    }

    private static String savedIds() {
        File file = new File(Utils.getExternalStorageDirectory(), "Favorites/favorites.json");
        StringBuilder ids = new StringBuilder();
        try {
            // Any read or parse failure returns an empty string, so waitFor keeps polling until
            // the file is written whole.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath())));
            for (int ii = 0; ii < array.length(); ii ++) {
                ids.append(ii > 0 ? " " : "").append(array.getJSONObject(ii).getString("comicId"));
            }
        } catch (Exception e) {
            return "";
        }
        return ids.toString();
    }

    private static ListView favoritesList(RageComicsTabsActivity tabs) {
        return ((RageComicsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag("favorites")).getListView();
    }

    private static String shownIds(RageComicsTabsActivity tabs) {
        ListView list = favoritesList(tabs);
        StringBuilder ids = new StringBuilder();
        for (int ii = 0; ii < list.getCount(); ii ++) {
            ids.append(ii > 0 ? " " : "").append(((RageComic) list.getItemAtPosition(ii)).getComicId());
        }
        return ids.toString();
    }

    private static void longPressAndChoose(RageComicsTabsActivity tabs, int row, String choice) {
        ListView list = favoritesList(tabs);
        // The long press opens an AlertDialog. Its items are matched by their text, and the
        // matching one is clicked with its position as its id.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int ii = 0; ii < items.getCount(); ii ++) {
            if (items.getAdapter().getItem(ii).toString().equals(choice)) {
                items.performItemClick(null, ii, ii);
            }
        }
        // Gives the chosen action a moment to run before the caller checks the saved file.
        idle(20);
    }

    private static Intent chosen(Intent chooser) {
        // The intent must be a chooser; the intent it wraps is returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String facebookLog() {
        StringBuilder log = new StringBuilder();
        // Joins the messages logged under this tag, one per line, so tests can search them and
        // compare where lines appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StandIn/Facebook")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }
}
