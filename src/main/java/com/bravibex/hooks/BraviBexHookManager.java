/*
 * Single shared registry, reached through getInstance, that turns the configuration JSON into
 * providers keyed by code and hooks grouped by event name, with "*" hooks kept apart.
 * propagateEvent offers each event first to every wildcard hook and then to the hooks registered
 * under its exact name, each gated by its own shouldRun. Before parseConfigurationJson runs,
 * propagateEvent does nothing, and getProvider needs that parse to have happened first.
 */
package com.bravibex.hooks;

import android.util.SparseArray;

import com.bravibex.BraviBex;
import com.bravibex.obj.Event;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraviBexHookManager {
	private static BraviBexHookManager sInstance = null;
	
	private SparseArray<BraviBexHookProvider> mProviders;
	private List<BraviBexHook> mWildcardHooks;
	private Map<String, List<BraviBexHook>> mHooks;

	/**
	 * Created on the first call and then shared by every caller, including BraviBexHook.getHook.
	 */
	public static BraviBexHookManager getInstance() {
		if (sInstance == null) {
			sInstance = new BraviBexHookManager();
		}

		return sInstance;
	}
	
	/**
	 * Each parse replaces all providers and hooks; providers come first because
	 * BraviBexHook.getHook looks them up here.
	 */
	public void parseConfigurationJson(final JSONObject object) {
		// New collections replace those from any earlier parse, so parsing again drops the old
		// providers and hooks.
		mProviders = new SparseArray<BraviBexHookProvider>();
		mWildcardHooks = new ArrayList<BraviBexHook>();
		mHooks = new HashMap<String, List<BraviBexHook>>();
		
		JSONArray providerArray = BraviBexUtil.getJSONArrayForKey(object, "providers", BraviBex.isTablet(), BraviBex.getVariant());
		if (providerArray != null) {
			for (int ii = 0; ii < providerArray.length(); ii++) {
				JSONObject providerObject = null;
				try {
					providerObject = providerArray.getJSONObject(ii);
					BraviBexHookProvider provider = BraviBexHookProvider.getProvider(providerObject);
					if (provider != null) {
						// A later provider with the same code replaces an earlier one.
						mProviders.put(provider.getCode(), provider);
					} else {
						Log.e("Could not find provider for data " + providerObject.toString());
					}
				} catch (JSONException e) {
					// A bad entry is skipped, and the rest of the array is still parsed.
					e.printStackTrace();
				}
			}
		}
		
		JSONArray hookArray = BraviBexUtil.getJSONArrayForKey(object, "hooks", BraviBex.isTablet(), BraviBex.getVariant());
		if (hookArray != null) {
			for (int ii = 0; ii < hookArray.length(); ii++) {
				JSONObject hookObject = null;
				try {
					hookObject = hookArray.getJSONObject(ii);
					BraviBexHook hook = BraviBexHook.getHook(hookObject);
					if (hook != null) {
						// Wildcard hooks go to their own list, while named hooks are appended
						// under their name in config order.
						if (hook.isWildcard()) {
							mWildcardHooks.add(hook);
						} else {
							List<BraviBexHook> hooks = mHooks.get(hook.getName());
							if (hooks == null) {
								hooks = new ArrayList<BraviBexHook>();
								mHooks.put(hook.getName(), hooks);
							}
							hooks.add(hook);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public BraviBexHookProvider getProvider(final int code) {
		return mProviders.get(code);
	}
	
	/**
	 * Wildcard hooks run before named ones, and every matching hook gets the event; one hook
	 * consuming it does not stop the others.
	 */
	public void propagateEvent(final Event event, final int status, final int eventCount, final int sessionCount) {
		if (mWildcardHooks != null) {
			for (BraviBexHook hook : mWildcardHooks) {
				if (hook.shouldRun(eventCount, sessionCount)) {
					hook.dispatchEvent(event, status);
				}
			}
		}
		
		if (mHooks != null) {
			List<BraviBexHook> hooks = mHooks.get(event.getName());
			if (hooks != null) {
				for (BraviBexHook hook : hooks) {
					if (hook.shouldRun(eventCount, sessionCount)) {
						hook.dispatchEvent(event, status);
					}
				}
			}
		}
	}
}
