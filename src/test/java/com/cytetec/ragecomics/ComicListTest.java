package com.cytetec.ragecomics;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ComicListTest extends AppTestCase {

    private static final String HOT = "http://www.reddit.com/r/fffffffuuuuuuuuuuuu/hot.json";

    @Test
    public void featuredTabPagesToTheEndAndRefreshes() throws Exception {
        setStatic(RageComicView.class, "ShowsNewIndicators", true);
        RageComicsTabsActivity activity =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        RageComicsRemoteFragment featured = tab(activity, "featured");
        waitFor("the second page", () -> featured.getComics() != null && featured.getComics().size() == 8);
        assertEquals("q7r2f q7r2h q7r2e q7r2c q7r2b q7r2i q7r2k q7r2a", ids(featured));

        ListView list = featured.getListView();
        RageComicView row = (RageComicView) list.getChildAt(0);
        assertEquals("One panel is all it takes", row.mTitleView.getText().toString());
        assertEquals(DateFormat.getInstance().format(new Date(1335100000000L)),
                row.mCreatedView.getText().toString());
        assertEquals(View.VISIBLE, row.mNewView.getVisibility());
        waitFor("the thumbnail", () -> row.mImageView.getDrawable() instanceof BitmapDrawable);
        assertEquals(70, ((BitmapDrawable) row.mImageView.getDrawable()).getBitmap().getWidth());

        list.setSelection(list.getCount() - 1);
        waitFor("the last page", () -> featured.getComics().size() == 12);
        idle(100);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("q7r2j", featured.getComics().get(11).getComicId());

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

        featured.setSourceUrl(HOT + "?after=t3_none");
        selectMenuItem(activity, RageComicsRemoteFragment.OPTIONS_MENU_REFRESH_ITEM_ID);
        waitFor("the no comics toast", () -> ShadowToast.showedToast("No comics found."));
        featured.setSourceUrl(HOT.replace("/r/", "/gone/"));
        selectMenuItem(activity, RageComicsRemoteFragment.OPTIONS_MENU_REFRESH_ITEM_ID);
        waitFor("the fetch error toast", () -> ShadowToast.showedToast("Could not fetch the comics."));
        assertEquals("q7r2f", featured.getComics().get(0).getComicId());
    }

    @Test
    public void offlineTabLoadsWhenConnectivityReturns() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        ActivityController<RageComicsTabsActivity> controller =
                Robolectric.buildActivity(RageComicsTabsActivity.class).create().start();
        RageComicsRemoteFragment featured = tab(controller.get(), "featured");
        featured.setSourceUrl(HOT.replace("/r/", "/gone/"));
        controller.resume().visible();
        waitFor("the offline toast", () -> ShadowToast.showedToast(
                "Could not fetch the comics: there is no network connection."));

        featured.setSourceUrl(HOT);
        shadowOf(manager).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the list", featured::getHasComics);
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheFetch() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        byte[] page = new URL(HOT).openStream().readAllBytes();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        slow.start();
        try {
            ActivityController<RageComicsTabsActivity> controller =
                    Robolectric.buildActivity(RageComicsTabsActivity.class).create().start();
            RageComicsRemoteFragment featured = tab(controller.get(), "featured");
            featured.setSourceUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/hot.json");
            controller.resume().visible();
            idle(100);
            DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
                    .findFragmentByTag(RageComicsRemoteFragment.LOADING_DIALOG_TAG);
            dialog.getDialog().cancel();
            idle(100);
            answer.countDown();
            waitFor("the fetch to end", () -> !featured.mLoading);
            idle(100);
            assertFalse(featured.getHasComics());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            slow.stop(0);
        }
    }

    private static RageComicsRemoteFragment tab(RageComicsTabsActivity activity, String tag) {
        return (RageComicsRemoteFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String ids(RageComicsFragment fragment) {
        StringBuilder ids = new StringBuilder();
        if (fragment.getComics() != null) {
            for (RageComic comic : fragment.getComics()) {
                ids.append(ids.length() > 0 ? " " : "").append(comic.getComicId());
            }
        }
        return ids.toString();
    }
}
