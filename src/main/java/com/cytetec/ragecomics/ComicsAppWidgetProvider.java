/*
 * Drives a home-screen widget that shows one comic at a time from a JSON feed and moves to the
 * next comic on each refresh. Broadcasts carrying UPDATE_WIDGET_ACTION reach updateWidgets, which
 * calls onUpdateWidget for every placed instance. That method starts a background fetch when the
 * stored data for the URL is older than an hour, then immediately renders the next cached comic
 * and advances that widget's index. The fetch thread parses the feed and posts storing and
 * re-rendering back to the thread that started it. All state lives in a WidgetData owned by the
 * application object: onEnabled starts its alarm, and onDisabled stops it and discards the data.
 */
package com.cytetec.ragecomics;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.caldania.imagestore.ImageStore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicsAppWidgetProvider extends AppWidgetProvider {
  protected static final String TAG = "RageWidget";
  
  protected static final String UPDATE_WIDGET_ACTION = "UpdateRageComicsWidget";
    
  /**
   * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
   */
  protected static final long UPDATE_INTERVAL = 1000 * 60 * 60; 
  protected static final long VIEWS_UPDATE_INTERVAL = 1000 * 15;
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // The superclass call runs first so the standard widget actions are still dispatched to
    // onEnabled, onDeleted and the other callbacks before the custom action is checked.
    super.onReceive(context, intent);
    Log.d(TAG, String.format("Received action: %s", intent.getAction()));
    
    if (UPDATE_WIDGET_ACTION.equals(intent.getAction())) {
      updateWidgets(context);
    }
  }
  
  /**
   * Left empty, so rendering happens only through UPDATE_WIDGET_ACTION in onReceive.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {}
  
  @Override
  public void onEnabled(Context context) {
    Log.d(TAG, "Widget enabled");
    super.onEnabled(context);
    getWidgetData(context).initializeAlarm(context);
  }
  
  @Override
  public void onDisabled(Context context) {
    clearWidgetData(context);
    super.onDisabled(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    getWidgetData(context).clearWidgetsData(appWidgetIds);
    super.onDeleted(context, appWidgetIds);
  }

  public void updateWidgets(Context context) {
    ComponentName componentName = new ComponentName(context, ComicsAppWidgetProvider.class);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // Every instance of this provider on the home screen; with none placed, the loop does nothing.
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

    // Loop through all widgets and init their views.
    for (int ii = 0; ii < appWidgetIds.length; ii++) {
      int appWidgetId = appWidgetIds[ii];
      onUpdateWidget(context, appWidgetManager, appWidgetId);
    }    
  }
  
  /**
   * The widget id is ignored, so all widgets share one cached list and one last-update time, both
   * keyed by this URL.
   */
  protected String getComicsUrl(int appWidgetId) {
    return "http://www.reddit.com/r/fffffffuuuuuuuuuuuu/.json";
  }
    
  protected int getComicIndex(Context context, int appWidgetId) {
    return getWidgetData(context).getComicIndex(appWidgetId);
  }
  
  protected void setComicIndex(Context context, int appWidgetId, int index) {
    getWidgetData(context).setComicIndex(appWidgetId, index);
  }
  
  protected long getLastUpdate(Context context, String url) {
    return getWidgetData(context).getLastUpdate(url);
  }
  
  protected void setLastUpdate(Context context, String url, long update) {
    getWidgetData(context).setLastUpdate(url, update);
  }
  
  protected List<RageComic> getComics(Context context, String url) {
    return getWidgetData(context).getComics(url);    
  }
  
  protected void setComics(Context context, String url, List<RageComic> comics) {
    getWidgetData(context).setComics(url, comics);
  }
  
  protected void updateComics(
      final String url,
      final Context context,
      final AppWidgetManager appWidgetManager,
      final int appWidgetId) {
    // Without connectivity nothing is fetched and the last-update time stays old, so the next
    // onUpdateWidget tries again.
    if (Utils.getHasConnectivity(context)) {
      // Created on the calling thread, so storing the comics and updating the widget happen back
      // on that thread rather than on the worker.
      final Handler handler = new Handler();

      new Thread(new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, String.format("Fetching comics from %s", url));
          String body = Utils.fetchUrl(url);
          final List<RageComic> comics = new ArrayList<RageComic>();

          if (body != null) {
            try {
              JSONObject obj = new JSONObject(body);
              // Expects data.children[i].data objects; if an entry fails to parse, the entries
              // read before it stay in the list and are still stored.
              JSONArray array = obj.getJSONObject("data").getJSONArray("children");

              for (int ii = 0; ii < array.length(); ii++) {
                JSONObject rootObject = array.getJSONObject(ii);
                JSONObject comicObject = rootObject.getJSONObject("data");

                RageComic comic = new RageComic(comicObject);
                comics.add(comic);
              }
            } catch (JSONException err) {
              err.printStackTrace();
            } catch (NullPointerException err) {
              err.printStackTrace();
            }
          }

          // Only store and refresh when something was fetched
          if (comics.size() > 0) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                setComics(context, url, comics);
                setLastUpdate(context, url, System.currentTimeMillis());
                // The last-update time is now current, so this re-render does not start another
                // fetch.
                ComicsAppWidgetProvider.this.onUpdateWidget(context, appWidgetManager, appWidgetId);
              }
            });
          }
        }
      }).start();
    }
  }
  
  protected void onUpdateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    String url = getComicsUrl(appWidgetId);
    RageComic comic = null;
    
    long lastUpdate = getLastUpdate(context, url);
    // When nothing has been fetched yet, lastUpdate is 0 and the difference exceeds the interval;
    // the fetch is asynchronous, so this pass still renders the old cache, which may be empty.
    if (System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL) {
      updateComics(url, context, appWidgetManager, appWidgetId);
    }
    
    List<RageComic> comics = getComics(context, url);
    int index = getComicIndex(context, appWidgetId);
    
    if (comics != null && comics.size() > 0) {
      // The rotation wraps past the last comic; with a single comic, index 0 is shown every time.
      if (index >= comics.size()) {
        index = 0;
      }
      
      comic = comics.get(index);
      // The stored index may point past the end; the wrap happens on the next call, e.g. with 3
      // comics, showing index 2 stores 3, and the next call resets it to 0.
      setComicIndex(context, appWidgetId, index + 1);
    }
    
    if (comic != null) {
      Intent intent = new Intent(context, RageComicsTabsActivity.class);
      // The whole comic travels as serialized bytes in the extra, which works because RageComic is
      // Serializable.
      byte[] data = Utils.serializeObjectToByteArray(comic);
      intent.putExtra(RageComicActivity.ComicKey, data);
      
      PendingIntent pendingIntent = PendingIntent.getActivity(
          context,
          (int)System.currentTimeMillis() + index,
          intent,
          0);

      final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.comics_widget);
      views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
      
      views.setTextViewText(R.id.widget_comic_title, comic.getTitle());
      views.setTextViewText(R.id.widget_comic_date, 
          DateFormat.getInstance().format(comic.getCreated()));
      
      // With a thumbnail the widget is updated only from the ImageStore callback, after the bitmap
      // has been set on the views.
      if (comic.getThumbnail() != null) {
        ImageStore.getInstance().getFromUrl(comic.getThumbnail(),
            new ImageStore.Runnable() {
          @Override
          public void run(Bitmap result) {
            views.setBitmap(R.id.widget_comic_image, "setImageBitmap", result);
           
            // Queue the actual update
            appWidgetManager.updateAppWidget(appWidgetId, views);
          }
        });
      }
      else {
        appWidgetManager.updateAppWidget(appWidgetId, views);
      }
    }
  }
  
  public WidgetData getWidgetData(Context context) {
    // Requires the application class to be RageComicsApplication; otherwise the cast throws
    // ClassCastException.
    RageComicsApplication app = (RageComicsApplication)context.getApplicationContext();
    return app.getWidgetData();    
  }
  
  public void clearWidgetData(Context context) {
    // The alarm is cancelled through the current WidgetData before the application drops that
    // object.
    getWidgetData(context).finalizeAlarm(context);
    RageComicsApplication app = (RageComicsApplication)context.getApplicationContext();
    app.clearWidgetData();
    System.gc();
  }
}
