/*
 * Drives the real tabs activity until the featured list has rows, then reports what the first
 * screen shows. The main looper is idled in small steps with matching real sleeps, so posted work
 * and background threads both make progress. The output is the printed title, selected tab and
 * comic rows, plus a PNG of the whole window.
 */
package com.cytetec.ragecomics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app in Robolectric against the stand-in server,
 * prints what its first screen shows and saves target/screenshot.png. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        RageComicsTabsActivity activity =
                Robolectric.buildActivity(RageComicsTabsActivity.class).setup().get();
        ListView list = null;
        // Up to 300 rounds of 50 ms idling plus 50 ms sleeping, about 30 seconds at most; the
        // fragment is looked up each round because its view may not exist yet.
        for (int i = 0; i < 300 && (list == null || list.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            RageComicsFragment fragment = (RageComicsFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("featured");
            list = fragment.getView() != null ? fragment.getListView() : null;
        }
        // Two more seconds after rows appear, so that later work such as image loads can finish
        // before printing and drawing.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Tab: " + activity.getSupportActionBar().getSelectedTab().getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows of any other view type are skipped, so only comic rows are printed.
            if (row instanceof RageComicView) {
                RageComic comic = ((RageComicView) row).getComic();
                System.out.println("  " + comic.getTitle() + "  (" + comic.getCreated() + ")");
            }
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, and drawing into its canvas renders the whole
        // window hierarchy at that size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, so the target directory must
        // already exist.
        FileOutputStream out = new FileOutputStream("target/screenshot.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/screenshot.png");
    }
}
