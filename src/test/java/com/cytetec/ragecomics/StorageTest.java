/*
 * Checks three storage jobs against the Robolectric file system: the application's onCreate
 * trimming the cache directory to at most 10 MB by deleting its oldest files first, ReadManager
 * saving read comic ids to a file in the background and loading them again after its singleton is
 * reset, and the rect cache file's versioned text format. cacheFile makes sized, back-dated files,
 * and read returns a file's text or an empty string on any failure so waits can poll before a file
 * exists.
 */
package com.cytetec.ragecomics;

import android.app.Application;
import android.graphics.Rect;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StorageTest extends AppTestCase {

    private static final long MB = 1024 * 1024;

    @Test
    public void startTrimsTheCacheToTenMegabytesOldestFirst() throws Exception {
        File cache = Storage.getRootCacheDir();
        cache.mkdirs();
        // Sizes 4+4+4+1 give 13 MB; deleting only the oldest, 4 hours back, leaves 9 MB, within 10
        // MB, so the other three must stay.
        File oldest = cacheFile(cache, "a.png", 4, 4);
        File older = cacheFile(cache, "b.png", 4, 3);
        File newer = cacheFile(cache, "c.png", 4, 2);
        File newest = cacheFile(cache, "d.png", 1, 1);

        // Clearing the log first means the wait sees only RAGE lines from this start.
        ShadowLog.clear();
        ((RageComicsApplication) RuntimeEnvironment.getApplication()).onCreate();
        waitFor("the trimmed cache", () -> {
            List<ShadowLog.LogItem> sizes = ShadowLog.getLogsForTag("RAGE");
            // The wait ends once there are at least two RAGE lines and the last, stripped to its
            // digits, is at most 10 MB in bytes; 9 MB would read as 9437184.
            return sizes.size() > 1 && Long.parseLong(
                    sizes.get(sizes.size() - 1).msg.replaceAll("\\D", "")) <= 10 * MB;
        });
        assertFalse(oldest.exists());
        assertTrue(older.exists() && newer.exists() && newest.exists());
    }

    @Test
    public void readComicsSurviveARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getFileStreamPath(ReadManager.READ_COMICS_FILENAME);
        ReadManager.markComicRead(app, comic("q7r2a"));
        // Each id is written followed by a colon, so one id gives q7r2a:.
        waitFor("the first save", () -> read(file).equals("q7r2a:"));
        ReadManager.markComicRead(app, comic("q7r2bc"));
        // 13 characters is q7r2a: (6) plus q7r2bc: (7); the next line allows either order.
        waitFor("the second save", () -> read(file).length() == 13);
        assertTrue(read(file).matches("q7r2a:q7r2bc:|q7r2bc:q7r2a:"));

        // Clearing the singleton by reflection forces the next lookup to read the file again.
        setStatic(ReadManager.class, "sInstance", null);
        // The first lookup after the reset answers false, so loading runs in the background and
        // lookups do not wait for it.
        assertFalse(ReadManager.isComicRead(app, comic("q7r2a")));
        waitFor("the loaded ids", () -> ReadManager.isComicRead(app, comic("q7r2a")));
        assertTrue(ReadManager.isComicRead(app, comic("q7r2bc")));
        // q7r2b is a prefix of q7r2bc, so ids must match whole.
        assertFalse(ReadManager.isComicRead(app, comic("q7r2b")));
    }

    @Test
    public void rectsCacheKeepsItsVersionAndIgnoresOthers() throws Exception {
        RageComic comic = comic("q7r2k");
        List<Rect> rects = Arrays.asList(new Rect(0, 0, 100, 50), new Rect(0, 50, 100, 120));
        Storage.cacheComicRects(comic, rects);
        File file = new File(Storage.getRootCacheDir(), "rects-q7r2k.text");
        // The version comes first, then each rect as left,top,right,bottom, all joined by colons;
        // reading back gives an equal list.
        assertEquals("2:0,0,100,50:0,50,100,120", read(file));
        assertEquals(rects, Storage.cachedComicRects(comic));

        Files.write(file.toPath(), "1:0,0,100,50".getBytes());
        // A file with another version reads as null, as does one with a field that is not a
        // number.
        assertNull(Storage.cachedComicRects(comic));
        Files.write(file.toPath(), "2:0,0,x,50".getBytes());
        assertNull(Storage.cachedComicRects(comic));
    }

    private static RageComic comic(String id) {
        RageComic comic = new RageComic();
        comic.setComicId(id);
        return comic;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // Any failure, including a file not yet written, reads as empty so the waits keep
            // polling.
            return "";
        }
    }

    private static File cacheFile(File dir, String name, long megabytes, int hoursAgo)
            throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing data.
            data.setLength(megabytes * MB);
        }
        // The multiplier is long, so 4 hours back is 14400000 ms with no int overflow.
        file.setLastModified(System.currentTimeMillis() - hoursAgo * 3600000L);
        return file;
    }
}
