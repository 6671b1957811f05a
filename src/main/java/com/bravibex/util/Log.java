/*
 * Filters calls to android.util.Log under one shared tag: each method writes only when its level
 * is at or below the static threshold set by setLevel, which starts at INFO. Higher constants are
 * more verbose, so NONE (0) silences everything and DEBUG (4) lets all messages through.
 */
package com.bravibex.util;

public class Log {
	
	public static final int NONE = 0;
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
	
	private static int sLevel = INFO;
	
	public static int getLevel() {
		return sLevel;
	}
	
	public static void setLevel(int level) {
		sLevel = level;
	}
	
	
	private static boolean requireLogLevel(int level) {
		// With the default INFO (3), d() is dropped while e(), w() and i() are written.
		return level <= sLevel;
	}
	
	public static void d(String log) {
		if (requireLogLevel(DEBUG)) {
			android.util.Log.d(BraviBexUtil.BRAVIBEX, log);
		}
	}
	
	public static void e(String log) {
		if (requireLogLevel(ERROR)) {
			android.util.Log.e(BraviBexUtil.BRAVIBEX, log);
		}
	}
	
	public static void e(String log, Throwable tr) {
		if (requireLogLevel(ERROR)) {
			android.util.Log.e(BraviBexUtil.BRAVIBEX, log, tr);
		}
	}
	
	public static void w(String log) {
		if (requireLogLevel(WARNING)) {
			android.util.Log.w(BraviBexUtil.BRAVIBEX, log);
		}
	}
	
	public static void w(String log, Throwable tr) {
		if (requireLogLevel(WARNING)) {
			android.util.Log.w(BraviBexUtil.BRAVIBEX, log, tr);
		}
	}
	
	public static void i(String log) {
		if (requireLogLevel(INFO)) {
			android.util.Log.i(BraviBexUtil.BRAVIBEX, log);
		}
	}
	
	public static void i(String log, Throwable tr) {
		if (requireLogLevel(INFO)) {
			android.util.Log.i(BraviBexUtil.BRAVIBEX, log, tr);
		}
	}
	

}
