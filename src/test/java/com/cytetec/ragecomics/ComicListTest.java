/*
 * Tests the comic list tabs of RageComicsTabsActivity against the local test server's feed pages.
 * It covers paging to the end, refreshing, the toasts for empty and failed fetches, and loading
 * again when the network returns. It also covers fetches that finish after the loading dialog is
 * cancelled or after the activity is destroyed. For those timing cases, heldServer starts a local
 * HttpServer whose replies wait on a CountDownLatch, and featuredFrom points the Featured tab at
 * it before resume. The test can then act while the request is open before releasing the latch.
 * The last test calls ImageStore's download and file cache directly.
 */
package com.cytetec.ragecomics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.caldania.imagestore.ImageStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ComicListTest extends AppTestCase {

    /**
     * Feed URL on the test server. The tests build variants from it: "?after=t3_none" gives an
     * empty page, and "/gone/" in place of "/r/" gives a failing fetch.
     */
    private static final String HOT = "http://www.reddit.com/r/fffffffuuuuuuuuuuuu/hot.json";

    @Test
    public void featuredTabPagesToTheEndAndRefreshes() throws Exception {
        // Turns on the new indicator so the first row's mNewView can be checked as visible;
        // resetStatics turns it off after the test.
        setStatic(RageComicView.class, "ShowsNewIndicators", true);
        RageComicsTabsActivity activity =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        RageComicsRemoteFragment featured = tab(activity, "featured");
        // Eight comics means the second page has loaded with no scrolling. ids joins them in list
        // order.
        waitFor("the second page", () -> featured.getComics() != null && featured.getComics().size() == 8);
        assertEquals("q7r2f q7r2h q7r2e q7r2c q7r2b q7r2i q7r2k q7r2a", ids(featured));

        ListView list = featured.getListView();
        RageComicView row = (RageComicView) list.getChildAt(0);
        assertEquals("One panel is all it takes", row.mTitleView.getText().toString());
        // The expected text is built with the same default DateFormat instance, so it matches
        // whatever locale and time zone the run uses.
        assertEquals(DateFormat.getInstance().format(new Date(1335100000000L)),
                row.mCreatedView.getText().toString());
        assertEquals(View.VISIBLE, row.mNewView.getVisibility());
        // The row's drawable must become a BitmapDrawable once the thumbnail loads; the bitmap it
        // holds is 70 pixels wide.
        waitFor("the thumbnail", () -> row.mImageView.getDrawable() instanceof BitmapDrawable);
        assertEquals(70, ((BitmapDrawable) row.mImageView.getDrawable()).getBitmap().getWidth());

        // Selecting the last row loads the next page, and the feed ends at 12 comics.
        list.setSelection(list.getCount() - 1);
        waitFor("the last page", () -> featured.getComics().size() == 12);
        idle(100);
        // At the end of the feed the adapter has exactly one row per comic.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("q7r2j", featured.getComics().get(11).getComicId());

        // Refresh must start over: the list drops below 12 comics, and the first page is back with
        // q7r2f first. The adapter then has one row more than there are comics.
        assertTrue(selectMenuItem(activity, RageComicsRemoteFragment.OPTIONS_MENU_REFRESH_ITEM_ID));
        waitFor("the first page again", () -> featured.getComics().size() < 12);
        assertEquals("q7r2f", featured.getComics().get(0).getComicId());
        assertEquals(featured.getComics().size() + 1, list.getAdapter().getCount());
    }

    @Test
    public void emptyFeedAndFetchErrorToastsKeepTheList() throws Exception {
        RageComicsTabsActivity activity =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        RageComicsRemoteFragment featured = tab(activity, "featured");
        waitFor("the list", featured::getHasComics);

        // An empty page must toast "No comics found." and keep the comics already shown, as the
        // last assertion checks.
        featured.setSourceUrl(HOT + "?after=t3_none");
        selectMenuItem(activity, RageComicsRemoteFragment.OPTIONS_MENU_REFRESH_ITEM_ID);
        waitFor("the no comics toast", () -> ShadowToast.showedToast("No comics found."));
        // A failing fetch must toast its own message and also keep the list.
        featured.setSourceUrl(HOT.replace("/r/", "/gone/"));
        selectMenuItem(activity, RageComicsRemoteFragment.OPTIONS_MENU_REFRESH_ITEM_ID);
        waitFor("the fetch error toast", () -> ShadowToast.showedToast("Could not fetch the comics."));
        assertEquals("q7r2f", featured.getComics().get(0).getComicId());
    }

    @Test
    public void offlineTabLoadsWhenConnectivityReturns() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back later, and no network is reported
        // before the first fetch.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // The activity is only created and started, so the source URL can be set before resume
        // starts the first fetch.
        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).create().start();
        RageComicsRemoteFragment featured = tab(controller.get(), "featured");
        featured.setSourceUrl(HOT.replace("/r/", "/gone/"));
        controller.resume().visible();
        // The toast names the missing connection rather than the bad URL, so the network check
        // reports the failure.
        waitFor("the offline toast", () -> ShadowToast.showedToast(
                "Could not fetch the comics: there is no network connection."));

        // The working URL and the network are restored, and only the CONNECTIVITY_ACTION broadcast
        // is sent; that must be enough for the tab to fetch and fill the list.
        featured.setSourceUrl(HOT);
        shadowOf(manager).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the list", featured::getHasComics);
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheFetch() throws Exception {
        // The latch holds back the server's reply, so the dialog is cancelled while the fetch is
        // still open.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = heldServer(HOT, answer);
        try {
            ActivityController<RageComicsTabsActivity> controller = featuredFrom(slow);
            RageComicsRemoteFragment featured = tab(controller.get(), "featured");
            DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
                    .findFragmentByTag(RageComicsRemoteFragment.LOADING_DIALOG_TAG);
            // After cancelling and then releasing the reply, loading must end with no comics and
            // no toast at all.
            dialog.getDialog().cancel();
            idle(100);
            answer.countDown();
            waitFor("the fetch to end", () -> !featured.mLoading);
            // The extra idle lets any toast or list update posted when loading ends run before the
            // checks.
            idle(100);
            assertFalse(featured.getHasComics());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void anEmptyPageArrivingAfterTheScreenIsGoneIsDropped() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // An empty page is held until the activity is destroyed; when it lands, the usual "No
        // comics found." toast must not appear.
        HttpServer slow = heldServer(HOT + "?after=t3_none", answer);
        try {
            ActivityController<RageComicsTabsActivity> controller = featuredFrom(slow);
            RageComicsRemoteFragment featured = tab(controller.get(), "featured");
            controller.pause().stop().destroy();
            answer.countDown();
            waitFor("the fetch to end", () -> !featured.mLoading);
            assertNull(ShadowToast.getLatestToast());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void imageStoreHandsBackADownloadAtOnceAndStoresEachUnderItsOwnUrl() throws Exception {
        // A URL made new with nanoTime has nothing cached, yet getBitmap must return the
        // downloaded bitmap from this same call.
        ImageStore store = ImageStore.getInstance();
        assertNotNull(store.getBitmap("http://i.imgur.com/Hw3nB7c_t.png?" + System.nanoTime()));

        // Two images stored in the same millisecond each keep their own data.
        Method cache = ImageStore.class.getDeclaredMethod("cacheBitmap", String.class, Bitmap.class, byte[].class);
        cache.setAccessible(true);
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Two 4 MiB buffers (4 << 20 = 4194304 bytes), one of zeros and one of ones, so files that
        // get each other's data show it in their content.
        byte[][] data = {new byte[4 << 20], new byte[4 << 20]};
        Arrays.fill(data[1], (byte) 1);
        String[] urls = new String[2];
        long millisecond;
        // Repeats until both calls start and end within the same millisecond, which is the case
        // the wait below checks.
        do {
            millisecond = System.currentTimeMillis();
            for (int i = 0; i < 2; i++) {
                urls[i] = "http://thumbs.redditmedia.com/" + i + "-" + System.nanoTime() + ".png";
                cache.invoke(store, urls[i], bitmap, data[i]);
            }
        } while (System.currentTimeMillis() != millisecond);
        waitFor("each image stored under its own url", () -> {
            for (int i = 0; i < 2; i++) {
                File file = new File(Storage.getRootCacheDir(), ".ImageStore/" + urls[i].replaceAll("/|:", "_"));
                try {
                    if (!Arrays.equals(data[i], Files.readAllBytes(file.toPath()))) {
                        return false;
                    }
                } catch (Exception e) {
                    // A file that is missing or not fully written counts as not stored yet, so
                    // waitFor keeps polling.
                    return false;
                }
            }
            return true;
        });
    }

    /** The screen, resumed, with the Featured tab fetching from that server. */
    private static ActivityController<RageComicsTabsActivity> featuredFrom(HttpServer server) {
        // Only create and start, so the URL is set before resume begins the fetch. The idle lets
        // the request reach the held server.
        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).create().start();
        tab(controller.get(), "featured")
                .setSourceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hot.json");
        controller.resume().visible();
        idle(100);
        return controller;
    }

    /** A server that answers every request with the page at source once answer opens. */
    private static HttpServer heldServer(String source, CountDownLatch answer) throws Exception {
        // The page is read from the test server first, so the held server can send the same bytes.
        byte[] page = new URL(source).openStream().readAllBytes();
        // Port 0 takes any free port; featuredFrom reads it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Each request blocks here until the test counts the latch down, so the app's
                // fetch stays open.
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        return server;
    }

    private static RageComicsRemoteFragment tab(RageComicsTabsActivity activity, String tag) {
        return (RageComicsRemoteFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String ids(RageComicsFragment fragment) {
        StringBuilder ids = new StringBuilder();
        // Before any comics load, getComics is null and the result is an empty string.
        if (fragment.getComics() != null) {
            for (RageComic comic : fragment.getComics()) {
                ids.append(ids.length() > 0 ? " " : "").append(comic.getComicId());
            }
        }
        return ids.toString();
    }
}
