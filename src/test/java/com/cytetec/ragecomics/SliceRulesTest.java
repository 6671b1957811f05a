/*
 * Checks the panel slicer by drawing synthetic comic pages and calling RageComicFragment's private
 * sliceBytes by reflection on the page's raw ARGB pixel bytes. page draws each panel as a 4 px
 * black outline on white; outlines turns the same coordinates into the rects the slicer should
 * return, and assertPanels compares both as strings, so the order of the panels matters as well as
 * their bounds. The cases cover rows split before columns, a small speck being dropped and a lone
 * panel giving no rects.
 */
package com.cytetec.ragecomics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.*;

public class SliceRulesTest extends AppTestCase {

    /**
     * A white page with panels outlined in black 4 px wide, so each panel's ink spans 2 px beyond
     * its left, top, right, bottom as given.
     */
    static Bitmap page(int width, int height, int... panels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // panels is read in groups of four, left, top, right, bottom; a trailing group shorter
        // than four throws.
        for (int i = 0; i < panels.length; i += 4) {
            canvas.drawRect(panels[i], panels[i + 1], panels[i + 2], panels[i + 3], paint);
        }
        return bitmap;
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static Rect[] slice(Bitmap page) throws Exception {
        // The buffer is exactly getByteCount long, width*height*4 for ARGB_8888, so 400x400 gives
        // 640000 bytes in the bitmap's pixel order.
        ByteBuffer buffer = ByteBuffer.allocate(page.getByteCount());
        page.copyPixelsToBuffer(buffer);
        Method sliceBytes = RageComicFragment.class.getDeclaredMethod(
                "sliceBytes", byte[].class, int.class, int.class, int.class);
        sliceBytes.setAccessible(true);
        return (Rect[]) sliceBytes.invoke(new RageComicFragment(), buffer.array(),
                page.getWidth(), page.getHeight(), 6);
    }

    private static String outlines(int... panels) {
        Rect[] rects = new Rect[panels.length / 4];
        for (int i = 0; i < rects.length; i++) {
            // A 4 px stroke centred on each edge puts ink 2 px outside it, so panel 10,10,190,190
            // is expected back as 8,8,192,192.
            rects[i] = new Rect(panels[4 * i] - 2, panels[4 * i + 1] - 2,
                    panels[4 * i + 2] + 2, panels[4 * i + 3] + 2);
        }
        return Arrays.toString(rects);
    }

    private static void assertPanels(int width, int height, int... panels) throws Exception {
        assertEquals(outlines(panels), Arrays.toString(slice(page(width, height, panels))));
    }

    @Test
    public void guttersSplitRowsThenColumnsInReadingOrder() throws Exception {
        // Four quadrants, expected top-left, top-right, bottom-left, bottom-right.
        assertPanels(400, 400, 10, 10, 190, 190, 210, 10, 390, 190,
                10, 210, 190, 390, 210, 210, 390, 390);
        // A full-width panel over three side by side: the top row comes first, then its columns
        // left to right.
        assertPanels(300, 210, 10, 10, 290, 100,
                10, 120, 90, 200, 110, 120, 190, 200, 210, 120, 290, 200);
        // The tall left panel spans 10 to 290, so no gutter crosses the whole width; the page
        // splits into columns first, and the left panel precedes the right two, top then bottom.
        assertPanels(300, 300, 10, 10, 140, 290, 160, 10, 290, 140, 160, 160, 290, 290);
    }

    @Test
    public void specksAreDroppedAndASinglePanelGivesNone() throws Exception {
        // The last group draws a blob about 7 px square, from 48 to 55, which must not come back
        // as a panel.
        Bitmap specked = page(300, 300, 10, 10, 140, 140, 160, 10, 290, 140, 50, 200, 53, 203);
        assertEquals(outlines(10, 10, 140, 140, 160, 10, 290, 140), Arrays.toString(slice(specked)));
        // A single panel yields an empty array, not one rect.
        assertEquals(0, slice(page(300, 300, 10, 10, 290, 290)).length);
    }
}
