/*
 * Serializable record of a named event with optional parameters, start and end times in whole
 * seconds, and flags for timed and synthetic events. The start is stamped at construction, and
 * end() stamps the end, after which isEnded is true.
 */
package com.bravibex.obj;

import java.io.Serializable;
import java.util.Map;

public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	public final static int EVENT_STATUS_BEGAN = 1;
	public final static int EVENT_STATUS_ENDED = 2;

	public final static String EVENT_SESSION_STARTED = "SessionStarted";
	public final static String EVENT_SESSION_ENDED = "SessionEnded";
	public final static String EVENT_ACTIVITY_RESUMED = "ActivityResumed";
	public final static String EVENT_ACTIVITY_PAUSED = "ActivityPaused";
	public final static String EVENT_ACTIVITY_PARAMETER_NAME = "activity";

	protected String mName;
	protected long mStarted;
	protected long mEnded;
	protected boolean mTimed;
	protected boolean mSynthetic;
	/**
	 * Kept as the reference passed to the constructor; may be null.
	 */
	protected Map<String, Object> mParameters;

	public Event(String name, boolean timed, Map<String, Object> parameters) {
		mName = name;
		mTimed = timed;
		mParameters = parameters;
		// Whole seconds since the epoch, because dividing by 1000 drops the milliseconds; for
		// example 12345 ms becomes 12.
		mStarted = System.currentTimeMillis() / 1000;
	}

	public String getName() {
		return mName;
	}

	public long getStarted() {
		return mStarted;
	}

	public long getEnded() {
		return mEnded;
	}

	public Map<String, Object> getParameters() {
		return mParameters;
	}

	public boolean isTimed() {
		return mTimed;
	}

	public boolean isEnded() {
		// mEnded stays 0 until end() is called, so 0 means still open.
		return (mEnded > 0);
	}

	public void end() {
		mEnded = System.currentTimeMillis() / 1000;
	}

	public boolean isSynthetic() {
		return mSynthetic;
	}

	public void setSynthetic(boolean synthetic) {
		this.mSynthetic = synthetic;
	}

}
