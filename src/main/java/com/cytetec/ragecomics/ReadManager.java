/*
 * Keeps the set of comic ids the user has read, stored in a private file as ids each followed by
 * ':'. The shared instance is created lazily by either static method; the file is read on a
 * background thread and the set assigned through a Handler, so until then isComicRead answers
 * false and markComicRead retries every 500 ms. Each new read comic writes a snapshot of the whole
 * set through a single-thread executor.
 */
package com.cytetec.ragecomics;

import android.content.Context;
import android.os.Handler;

import com.bravibex.util.BraviBexUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReadManager {

    public static final String READ_COMICS_FILENAME = "ReadComics";

    /**
     * Null until loading finishes, which hasFinishedInitialization checks.
     */
    private Set<String> mReadComicIds;
    /**
     * Bound to the Looper of the thread that builds the instance; load results and retries run
     * there.
     */
    private final Handler mHandler = new Handler();

    private static ReadManager sInstance = null;
    // One thread writes the file, so two saves never write it at once and the last one wins.
    private static final ExecutorService sSaveExecutor = Executors.newSingleThreadExecutor();

    public ReadManager(Context ctx) {
        loadReadComics(ctx);
    }

    private void loadReadComics(Context ctx) {
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(READ_COMICS_FILENAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            final FileInputStream finalFis = fis;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = BraviBexUtil.convertStreamToString(finalFis);
                    if (result.length() >= 2) {
                        result = result.substring(0, result.length() - 2);
                    }
                    final String[] arrayResult = result.split(":");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Assigned through the handler so the set only appears on the
                            // handler's thread.
                            mReadComicIds = new HashSet<String>(Arrays.asList(arrayResult));
                        }
                    });
                }
            }).start();
        } else {
            mReadComicIds = new HashSet<String>();
        }
    }

    public boolean hasFinishedInitialization() {
        return mReadComicIds != null;
    }

    private void saveReadComics(Context ctx) {
        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(READ_COMICS_FILENAME, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fos != null) {
            final FileOutputStream finalFos = fos;
            // Snapshot taken so the writer never iterates the live set while new ids are added to
            // it.
            final Set<String> finalStrings = new HashSet<String>(mReadComicIds);
            sSaveExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (String str : finalStrings) {
                        try {
                            finalFos.write(str.getBytes());
                            finalFos.write(':');
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        finalFos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static boolean isComicRead(Context ctx, RageComic comic) {
        // The first call creates the instance, which starts loading the file.
        if (sInstance == null) {
            sInstance = new ReadManager(ctx);
        }
        if (sInstance.hasFinishedInitialization()) {
            String comicId = comic.getComicId();
            return sInstance.mReadComicIds.contains(comicId);
        }
        // While loading, every comic is reported as unread.
        return false;
    }

    public static void markComicRead(Context ctx, final RageComic comic) {
        if (sInstance == null) {
            sInstance = new ReadManager(ctx);
        }
        // Retry later while the stored comics are still loading
        if (!sInstance.hasFinishedInitialization()) {
            // The retry keeps the application context rather than the caller's context.
            final Context applicationContext = ctx.getApplicationContext();
            sInstance.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    markComicRead(applicationContext, comic);
                }
            }, 500);
        } else {
            String comicId = comic.getComicId();
            // Already-read ids are skipped, so repeat marks cause no file write.
            if (!sInstance.mReadComicIds.contains(comicId)) {
                sInstance.mReadComicIds.add(comicId);
                sInstance.saveReadComics(ctx);
            }
        }
    }

}
