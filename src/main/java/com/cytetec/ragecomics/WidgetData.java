/*
 * In-memory state shared by comic widgets. It holds which comic index each widget id shows, plus a
 * comic list and a last-update time per feed URL. It also owns a repeating alarm that broadcasts
 * the widget update action. Each collection is created on its first set, and until then getters
 * return 0 or null. Nothing is persisted, so the state lasts only as long as this object.
 */
package com.cytetec.ragecomics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetData {
	protected Map<String, List<RageComic>> mComics = null;
	protected SparseIntArray mIndexes = null;
	protected Map<String, Long> mLastUpdates = null;
	protected Handler mHandler = null;
	protected PendingIntent mPendingIntent = null;

	public void initializeAlarm(Context context) {
		// The pending intent also serves as the "alarm running" flag. Repeat calls do nothing
		// until finalizeAlarm clears it.
		if (mPendingIntent == null) {
			Intent alarmIntent = new Intent(context, ComicsAppWidgetProvider.class);
			alarmIntent.setAction(ComicsAppWidgetProvider.UPDATE_WIDGET_ACTION);
			mPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The broadcast repeats every 15 s, starting at once. RTC does not wake the device.
			mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
					ComicsAppWidgetProvider.VIEWS_UPDATE_INTERVAL, mPendingIntent);
		}
	}
	
	public void finalizeAlarm(Context context) {
		if (mPendingIntent != null) {
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancels by the same pending intent that scheduled the alarm.
			mgr.cancel(mPendingIntent);
			mPendingIntent = null;
		}
	}
	
	/**
	 * Only the per-widget indexes are removed; comics and update times are keyed by feed URL and
	 * stay in place.
	 */
	public void clearWidgetsData(int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			if (mIndexes != null) {
				mIndexes.delete(appWidgetId);
			}
		}
		System.gc();
	}
	
	public int getComicIndex(int appWidgetId) {
		if (mIndexes != null) {
			Integer index = mIndexes.get(appWidgetId);
			if (index != null)
				return index;
		}
		// An unknown widget id starts at comic index 0.
		return 0;
	}
	
	public void setComicIndex(int appWidgetId, int index) {
		if (mIndexes == null) {
			mIndexes = new SparseIntArray();
		}
		mIndexes.put(appWidgetId, index);
	}
	
	public long getLastUpdate(String feedUrl) {
		if (mLastUpdates != null) {
			Long lastUpdate = mLastUpdates.get(feedUrl);
			if (lastUpdate != null)
				return lastUpdate;
		}
		// 0 stands for a feed never updated.
		return 0l;
	}
	
	public void setLastUpdate(String feedUrl, long lastUpdate) {
		if (mLastUpdates == null) {
			mLastUpdates = new HashMap<String, Long>();
		}
		mLastUpdates.put(feedUrl, lastUpdate);
	}

	public List<RageComic> getComics(String feedUrl) {
		return mComics != null? mComics.get(feedUrl): null;
	}
	
	public void setComics(String feedUrl, List<RageComic> comics) {
		if (mComics == null) {
			mComics = new HashMap<String, List<RageComic>>();
		}
		mComics.put(feedUrl, comics);
	}
}
