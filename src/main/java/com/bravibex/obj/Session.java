/*
 * Records one usage session: start and end times in seconds, the events added in order, and a
 * count per event name. endEventNamed closes the earliest still-open timed event with a given
 * name. save writes the whole session with Java object serialization to a new file in the cache's
 * BraviBexSessions directory.
 */
package com.bravibex.obj;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class Session implements Serializable {
	private static final long serialVersionUID = 1L;

	protected long mStarted;
	protected long mEnded;
	protected List<Event> mEvents;
	protected Map<String, Integer> mCounts;

	public Session() {
		mStarted = System.currentTimeMillis() / 1000;
	}

	public void addEvent(Event ev) {
		if (mEvents == null) {
			mEvents = new ArrayList<Event>();
		}

		mEvents.add(ev);

		if (mCounts == null) {
			mCounts = new HashMap<String, Integer>();
		}

		String name = ev.getName();
		Integer countInt = mCounts.get(name);
		// A new name starts at 1; adding two "ActivityResumed" events gives a count of 2.
		int count = (countInt != null) ? countInt.intValue() : 0;
		count++;
		mCounts.put(name, count);
	}

	public void end() {
		mEnded = System.currentTimeMillis() / 1000;
	}

	public Event endEventNamed(String name) {
		if ((mEvents == null) || (name == null)) {
			return null;
		}

		for (Event ev : mEvents) {
			// The first match in insertion order is ended, so with two open timed events of one
			// name the older one closes first.
			if (name.equals(ev.getName()) && ev.isTimed() && !ev.isEnded()) {
				ev.end();
				return ev;
			}
		}

		return null;
	}

	public long getStarted() {
		return mStarted;
	}

	public long getEnded() {
		return mEnded;
	}

	public List<Event> getEvents() {
		return mEvents;
	}

	public File save(Context context) {
		File dir = getSessionsDirectory(context);
		File file = new File(dir, Long.toString(System.currentTimeMillis()));

		FileOutputStream out = null;
		try {
			// Any IOException, including one for an event parameter value that is not
			// serializable, makes save return null.
			out = new FileOutputStream(file.getAbsolutePath());
			ObjectOutputStream stream = new ObjectOutputStream(out);
			stream.writeObject(this);
			stream.flush();
			stream.close();

		} catch (IOException e) {
			// The stream is closed and the partial file removed.
			IOUtils.closeQuietly(out);
			file.delete();
			file = null;
		}

		return file;
	}

	public static File getSessionsDirectory(Context context) {
		File cache = context.getCacheDir();
		File dir = new File(cache, "BraviBexSessions");
		// Created on demand so that callers can write into it directly.
		dir.mkdirs();
		return dir;
	}
}
