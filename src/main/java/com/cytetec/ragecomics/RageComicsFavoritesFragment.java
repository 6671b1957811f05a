/*
 * Shows the user's favorite comics and keeps them in static state shared by the whole process.
 * sFavorites holds the ordered list and sFavoriteIds the ids for lookups, and both are loaded
 * lazily from a JSON file on external storage. Every instance uses that same list object as its
 * mComics, so an edit made through one is seen by all, and adds notify each live instance's
 * adapter through the soft references in sInstances. Each change is followed by a save that copies
 * the list and writes it on a background thread. The context menu deletes a favorite or moves it
 * one place.
 */
package com.cytetec.ragecomics;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RageComicsFavoritesFragment extends RageComicsFragment {
    /**
     * Mirrors the ids of the comics in sFavorites and is updated wherever the list gains or loses
     * a comic.
     */
    static Set<String> sFavoriteIds;
    static List<RageComic> sFavorites;
    protected final static int CONTEXT_MENU_DELETE = 1;
    protected final static int CONTEXT_MENU_MOVE_UP = 2;
    protected final static int CONTEXT_MENU_MOVE_DOWN = 3;
    /**
     * Soft references do not keep a destroyed fragment alive. Cleared entries are skipped when
     * notifying and pruned in onDestroy.
     */
    static List<SoftReference<RageComicsFavoritesFragment>> sInstances;
    // One thread writes the file, so saves land in the order they were made.
    private static final ExecutorService sSaveExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sInstances == null) {
            sInstances = new ArrayList<SoftReference<RageComicsFavoritesFragment>>();
        }

        // This runs after super.onCreate, which may restore a saved copy of the list. Assigning
        // the shared list afterwards replaces that copy, so this fragment shows and edits the same
        // list as every other user.
        loadFavoriteComics();
        mComics = sFavorites;

        SoftReference<RageComicsFavoritesFragment> thisReference =
                new SoftReference<RageComicsFavoritesFragment>(this);
        sInstances.add(thisReference);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());
    }

    @Override
    public void onDestroy() {
        List<SoftReference<RageComicsFavoritesFragment>> toRemove =
                new ArrayList<SoftReference<RageComicsFavoritesFragment>>();
        // Matches are gathered first and removed after the loop, since removing while iterating
        // would throw ConcurrentModificationException. Cleared references are pruned in the same
        // pass.
        for (SoftReference<RageComicsFavoritesFragment> reference : sInstances) {
            if (reference.get() == null || reference.get() == this) {
                toRemove.add(reference);
            }
        }
        sInstances.removeAll(toRemove);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.choose);
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, R.string.delete);
        menu.add(Menu.NONE, CONTEXT_MENU_MOVE_UP, Menu.NONE, R.string.move_up);
        menu.add(Menu.NONE, CONTEXT_MENU_MOVE_DOWN, Menu.NONE, R.string.move_down);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int index = info.position;
        // position indexes sFavorites directly because the adapter is built on that same list
        // object.
        RageComic comic = sFavorites.get(index);

        switch (item.getItemId())  {
            case CONTEXT_MENU_DELETE:
                sFavoriteIds.remove(comic.getComicId());
                sFavorites.remove(index);
                Storage.cleanComicImageData(comic);
                break;
            case CONTEXT_MENU_MOVE_UP:
                // A move is a remove followed by a reinsert: the item at 2 moving up is removed
                // and put back at 1. The first item cannot move up and the last cannot move down.
                if (index > 0) {
                    sFavorites.remove(index);
                    sFavorites.add(index - 1, comic);
                }
                break;
            case CONTEXT_MENU_MOVE_DOWN:
                if (index < sFavorites.size() - 1) {
                    sFavorites.remove(index);
                    sFavorites.add(index + 1, comic);
                }
                break;
            default:
                break;
        }
        // The file is saved even when a move changed nothing. The adapter is notified because the
        // list was changed in place.
        saveFavoriteComics();
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    public static boolean isComicFavorite(RageComic comic) {
        // Loading first lets this answer before any favorites fragment exists.
        loadFavoriteComics();
        String comicId = comic.getComicId();
        return sFavoriteIds.contains(comicId);
    }

    public static void addFavoriteComic(RageComic comic) {
        loadFavoriteComics();
        // New favorites go to the front. Nothing here checks the id set, so adding a comic that is
        // already present puts a second entry in the list.
        sFavorites.add(0, comic);
        sFavoriteIds.add(comic.getComicId());
        saveFavoriteComics();

        // Only image comics get their image data stored; deleting the favorite removes that data
        // again.
        if (comic.isImage()) {
            Storage.storeComicImageData(comic, null);
        }

        if (sInstances != null) {
            for (SoftReference<RageComicsFavoritesFragment> reference : sInstances) {
                RageComicsFavoritesFragment f = reference.get();
                if (f != null) {
                    BaseAdapter adapter = (BaseAdapter) f.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static void loadFavoriteComics() {
        // Runs once per process: after the first call the list stays in memory and the file is not
        // read again. A missing file yields an empty list.
        if (sFavorites == null) {
            sFavorites =  new ArrayList<RageComic>();
            File favoritesPath = getFavoritesPath();
            if (favoritesPath.exists()) {
                InputStream stream = null;
                try {
                    stream = new FileInputStream(favoritesPath);
                    String data = IOUtils.toString(stream);
                    JSONArray comics_array = new JSONArray(data);
                    for (int i = 0; i < comics_array.length(); i++) {
                        // An entry that can't be read is skipped, so the others still load.
                        try {
                            JSONObject object = comics_array.getJSONObject(i);
                            RageComic comic = new RageComic();
                            comic.setDomain(object.getString("domain"));
                            // The thumbnail is optional and a missing key becomes null. This
                            // matches saving, where putting a null value leaves the key out.
                            comic.setThumbnail(object.optString("thumbnail", null));
                            comic.setUrl(object.getString("url"));
                            Date created = new Date();
                            created.setTime(object.getLong("created"));
                            comic.setCreated(created);
                            comic.setTitle(object.getString("title"));
                            comic.setComicId(object.getString("comicId"));
                            sFavorites.add(comic);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    // A file that can't be read is kept aside, so the next save doesn't
                    // overwrite it.
                    favoritesPath.renameTo(new File(favoritesPath.getPath() + ".bad"));
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
            // The set is rebuilt from whatever entries loaded, so it matches the list even after a
            // partial or failed read.
            sFavoriteIds = new HashSet<String>();
            for (RageComic comic : sFavorites) {
                sFavoriteIds.add(comic.getComicId());
            }
        }
    }

    private static void saveFavoriteComics() {
        // The copy is taken on the caller's thread, so the writer gets the list as it was at this
        // save and never iterates it while the UI changes it.
        final List<RageComic> comics = new ArrayList<RageComic>(sFavorites);
        sSaveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveFavoriteComicsThread(comics);
            }
        });
    }

    private static void saveFavoriteComicsThread(List<RageComic> comics) {
        JSONArray array = new JSONArray();
        for (RageComic comic: comics) {
            JSONObject object = new JSONObject();
            // If a put fails, the object is still appended with the fields set so far.
            try {
                object.put("domain", comic.getDomain());
                object.put("thumbnail", comic.getThumbnail());
                object.put("url", comic.getUrl());
                long time = comic.getCreated().getTime();
                object.put("created", time);
                object.put("title", comic.getTitle());
                object.put("comicId", comic.getComicId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }

        File favoritesPath = getFavoritesPath();
        FileWriter writer = null;
        try {
            // FileWriter replaces the whole file. close in the try flushes it, and closeQuietly in
            // finally covers the case where the write fails.
            writer = new FileWriter(favoritesPath);
            writer.write(array.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    private static File getFavoritesPath() {
        File favoritesDir = new File(Utils.getExternalStorageDirectory(), "Favorites");
        // The directory is created on every call, so the file can be written even on first use.
        favoritesDir.mkdirs();
        return new File(favoritesDir, "favorites.json");
    }

}
