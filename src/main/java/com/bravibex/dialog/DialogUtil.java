/*
 * Keeps reminder dialogs queued across app runs in a single private file. Each read parses the
 * whole file into a JSONArray and each write replaces the whole file. addPendingDialog is
 * therefore a read, append and write cycle, while savePendingDialogs overwrites whatever was
 * stored. A null or empty list deletes the file instead of writing an empty array.
 */
package com.bravibex.dialog;

import android.content.Context;

import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pending dialogs live as one JSON array in the private file "BraviBexDialogs"; each entry holds
 * "dialog" and a due "date" in epoch seconds.
 */
public class DialogUtil {
		
	/**
	 * Returns null rather than an empty list when the file is missing, cannot be parsed or holds
	 * an empty array; entries that are not objects are logged and left out.
	 */
	public static List<JSONObject> getPendingDialogs(final Context ctx) {
		JSONArray array = getPendingDialogsAsArray(ctx);
		
		List<JSONObject> ret = null;
		
		if (array != null && array.length() != 0) {
			ret = new ArrayList<JSONObject>(array.length());
			
			for (int ii = 0; ii < array.length(); ii++) {
				try {
					ret.add(array.getJSONObject(ii));
				} catch (JSONException e) {
					Log.e("Error iterating pending dialogs", e);
				}
			}
		}
		
		return ret;
	}
	
	public static void savePendingDialogs(final Context ctx, final List<JSONObject> dialogs) {
		JSONArray array = null;
		
		if (dialogs != null && dialogs.size() > 0) {
			array = new JSONArray();
			
			for (JSONObject dialog : dialogs) {
				array.put(dialog);
			}
		}
		
		savePendingDialogsAsArray(ctx, array);
	}
	
	private static void savePendingDialogsAsArray(final Context ctx, final JSONArray array) {
		// Deleting the file on empty means that a missing file is the one way "nothing pending" is
		// stored, and getPendingDialogsAsArray reports that case as null.
		if (array == null || array.length() == 0) {
			ctx.deleteFile(BraviBexUtil.BRAVIBEX_DIALOGS_FILENAME);
		} else {
			FileOutputStream fos = null;
			try {
				fos = ctx.openFileOutput(BraviBexUtil.BRAVIBEX_DIALOGS_FILENAME, Context.MODE_PRIVATE);
				fos.write(array.toString().getBytes());
				fos.close();				
			} catch (FileNotFoundException e) {
				Log.e("Error saving dialogs", e);
			} catch (IOException e) {
				Log.e("Error saving dialogs", e);
				IOUtils.closeQuietly(fos);
			}
		}
	}
	
	private static JSONArray getPendingDialogsAsArray(final Context ctx) {
		JSONArray array = null;
		
		String string = null;
		try {
			FileInputStream fis = ctx.openFileInput(BraviBexUtil.BRAVIBEX_DIALOGS_FILENAME);			
			string = BraviBexUtil.convertStreamToString(fis);
		} catch (FileNotFoundException e) {
			// A missing file just means nothing is queued, so null comes back without any log.
			return array;
		}
		
		if (string != null) {
			try {				
				array = new JSONArray(string);
			} catch (JSONException e) {
				Log.e("Error initializing pending dialogs", e);
			}
		}
		
		return array;
	}
	
	public static void addPendingDialog(final Context ctx, final JSONObject object, final int period) {
		// Time is in epoch seconds so it matches the stored "date" values; for example, now = 1000
		// with period 3600 gives a date of 4600.
		long now = System.currentTimeMillis() / 1000L;
		
		JSONArray array = getPendingDialogsAsArray(ctx);
		
		if (array == null) {
			array = new JSONArray();
		}
		
		JSONObject newObject = new JSONObject();
		try {
			newObject.put("dialog", object);
			// The date is absolute: the current seconds plus the delay, stored as a long.
			newObject.put("date", period + now);
			
			array.put(newObject);
		} catch (JSONException e) {
			Log.e("Error saving dialogs", e);
		}
			
		// The file is written even when building the entry failed, in which case the existing
		// queue is rewritten unchanged.
		savePendingDialogsAsArray(ctx, array);
	}
}
