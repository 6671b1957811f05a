/*
 * Represents one configured hook: a filter on an event name, or "*" for every event, plus two
 * groups of handlers resolved against providers held by BraviBexHookManager. getHook builds a hook
 * from JSON and returns null when no handler resolves. shouldRun decides from session and overall
 * counts whether this occurrence fires. dispatchEvent then offers the event to the plain handlers
 * in config order until one consumes it. If none does, rationed handlers are tried one at a time,
 * the first chosen by dart and the rest by priority, and a handler that fails later can pass the
 * event on through failedToDispatchEvent.
 */
package com.bravibex.hooks;

import com.bravibex.BraviBex;
import com.bravibex.obj.Event;
import com.bravibex.obj.HandlerInfo;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;
import com.bravibex.util.PriorityList;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraviBexHook {
	
	/**
	 * These are the values of "counting"; they choose how shouldRun tests the counts when the
	 * period is 2 or more.
	 */
	public static final int EVENT_COUNTING_FUZZY = 1;
	public static final int EVENT_COUNTING_PER_SESSION = 2;
	public static final int EVENT_COUNTING_OVERALL = 3;
	
	protected String mName;
	/**
	 * The hook fires on every mPeriod-th event; a value below 2 fires on every event that passes
	 * the minimums.
	 */
	protected int mPeriod;
	protected int mCounting;
	/**
	 * These are minimum session and overall counts before the hook may fire; a value of 0 or less
	 * turns the check off.
	 */
	protected int mMinPerSession;
	protected int mMinOverall;
	
	protected boolean mAdsDisabled;
	
	protected List<HandlerInfo> mHandlers;
	/**
	 * Handlers marked rationable, held in a PriorityList that dispatchEvent resets at the start of
	 * each dispatch.
	 */
	protected PriorityList<HandlerInfo> mRationableHandlers;
	
	public BraviBexHook(final JSONObject object) {
		mName = BraviBexUtil.getJSONStringForKey(object, "name", BraviBex.isTablet(), BraviBex.getVariant());
		mPeriod = BraviBexUtil.getJSONIntForKey(object, "period", BraviBex.isTablet(), BraviBex.getVariant());
		mCounting = BraviBexUtil.getJSONIntForKey(object, "counting", BraviBex.isTablet(), BraviBex.getVariant());
		mMinPerSession = BraviBexUtil.getJSONIntForKey(object, "min_per_session", BraviBex.isTablet(), BraviBex.getVariant());
		mMinOverall = BraviBexUtil.getJSONIntForKey(object, "min_overall", BraviBex.isTablet(), BraviBex.getVariant());
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean isWildcard() {
		return mName != null && mName.equals("*");
	}
	
	public boolean shouldRun(final int totalCount, final int sessionCount) {
		boolean ret = false;
		
		// The minimums are checked first; for example, min_per_session 3 blocks session counts 1
		// and 2.
		if (mMinPerSession > 0 && sessionCount < mMinPerSession) {
			return false;
		}
		
		if (mMinOverall > 0 && totalCount < mMinOverall) {
			return false;
		}
		
		if (mPeriod < 2) {
			ret = true;
		} else {
			// An unknown counting value leaves ret false, so the hook never fires once the period
			// is 2 or more.
			switch (mCounting) {
				case EVENT_COUNTING_FUZZY: {
					Random random = new Random();
					
					// This fires with a chance of about one in mPeriod, independent of the counts,
					// and makes a new Random on each call.
					ret = Math.abs(random.nextInt()) % mPeriod == 0;
					break;
				}
				case EVENT_COUNTING_PER_SESSION: {
					// For example, period 3 fires on session counts 0, 3, 6 and so on.
					ret = sessionCount % mPeriod == 0;
					break;
				}
				case EVENT_COUNTING_OVERALL: {
					ret = totalCount % mPeriod == 0;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public void dispatchEvent(final Event event, final int type) {
		
		if (mRationableHandlers != null) {
			// The reset runs before any handler, so each dispatch starts its rationed walk from
			// the list's initial state.
			mRationableHandlers.reset();
		}
		
		if (mHandlers != null) {
			for (HandlerInfo info : mHandlers) {
				boolean ret = invokeHandler(info, event, type);
				
				// The first plain handler that returns true ends dispatch, and the rationed
				// handlers are then never tried.
				if (ret == true) {
					return;
				}
			}
		}
		
		// no plain handler consumed the event, fall back to the rationed ones
		dispatchRationedHandlers(event, type, true);
	}
	
	/**
	 * Recurses until a handler consumes the event or the list returns null; only the first pick
	 * uses getNextByDart, and every retry uses getNextByPriority.
	 */
	public void dispatchRationedHandlers(final Event event, final int type, final boolean startFromDart) {
		if (mRationableHandlers != null) {
			HandlerInfo nextHandler = null;
			if (startFromDart) {
				nextHandler = mRationableHandlers.getNextByDart();
			} else {
				nextHandler = mRationableHandlers.getNextByPriority();
			}
			
			// A null handler ends the chain, and this is logged as an error.
			if (nextHandler == null) {
				Log.e("Could not dispatch event " + event.getName());
				return;
			}
			
			boolean ret = invokeHandler(nextHandler, event, type);
			if (ret == false) {
				dispatchRationedHandlers(event, type, false);
			}
		}
	}
	
	/**
	 * Called by a handler that accepted the event but later could not deliver it: that handler is
	 * told it will be destroyed, and the next rationed handler by priority gets the event.
	 */
	public void failedToDispatchEvent(final BraviBexHookHandler handler, final Event event, final int type) {
		handler.willDestroy();
		
		dispatchRationedHandlers(event, type, false);
	}
	
	/**
	 * Returns null when "handlers" is missing or no entry resolves to a known provider, so the
	 * manager never stores a hook without handlers.
	 */
	public static BraviBexHook getHook(final JSONObject object) {
		List<HandlerInfo> handlers = null;
		List<HandlerInfo> rationableHandlers = null;
		
		JSONArray handlerArray = BraviBexUtil.getJSONArrayForKey(object, "handlers", BraviBex.isTablet(), BraviBex.getVariant());
		
		// A hook with no "handlers" array is skipped, like one with no usable handlers.
		if (handlerArray == null) {
			return null;
		}
		
		for (int ii = 0; ii < handlerArray.length(); ii++) {
			JSONObject handlerObject = null;
			try {
				handlerObject = handlerArray.getJSONObject(ii);				
				if (handlerObject == null) {
					continue;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
				
			BraviBexHookProvider provider = null;
			
			HandlerInfo info = new HandlerInfo(handlerObject);
			
			int code = info.getProviderCode();
			
			// try to get first in manager
			BraviBexHookManager manager = BraviBexHookManager.getInstance();
			// Providers must already be parsed into the manager; an unknown code drops only this
			// handler.
			provider = manager.getProvider(code);
			
			if (provider == null) {
				Log.e("Could not find provider with code " + code + " for handler " + info);
				continue;
			}
			
			info.setProvider(provider);
			
			if (info.isRationable()) {
				if (rationableHandlers == null) {
					rationableHandlers = new ArrayList<HandlerInfo>();
				}
				
				// Priorities start at 1 and follow config order among rationable handlers only;
				// for example, the third rationable entry gets 3 whatever its overall index.
				info.setPriority(rationableHandlers.size() + 1);
				
				rationableHandlers.add(info);
			} else {
				if (handlers == null) {
					handlers = new ArrayList<HandlerInfo>();	
				}
				
				handlers.add(info);
			}
		}
		
		BraviBexHook hook = null;
		
		if (handlers == null && rationableHandlers == null) {
			hook = null;
		} else {
			// The hook is built only once at least one handler has resolved, and every handler
			// then gets a back-reference used by failedToDispatchEvent.
			hook = new BraviBexHook(object);
			
			if (handlers != null) {
				for (HandlerInfo info : handlers) {
					info.setHook(hook);
				}
				
				hook.mHandlers = handlers;
			}
			
			if (rationableHandlers != null) {
				for (HandlerInfo info : rationableHandlers) {
					info.setHook(hook);
				}
				
				hook.mRationableHandlers = new PriorityList<HandlerInfo>(rationableHandlers);
			}
		}
		
		return hook;
	}
	
	private boolean invokeHandler(final HandlerInfo info, final Event event, final int type) {
		boolean consumed = false;
		
		// The handler is fetched from the provider on every invocation rather than cached on the
		// HandlerInfo.
		BraviBexHookHandler handler = getHandler(info);
		if (handler == null) {
			Log.d("Could not find handler for info " + info);
		} else if (BraviBex.adsDisabled() && handler.getDisplaysAds()) {
			Log.d("Skipping handler " + handler + ", ads are disabled");
		} else {
			// The event and status are saved before handle so the handler can later call
			// failedToDispatchEvent with them.
			handler.saveEvent(event, type);
			
			try {
				consumed = handler.handle(event, type);
			} catch (Throwable e) {
				Log.e("Caught exception in hook handler", e);
			}

			if (consumed) {
				Log.d("Handler " + handler.getProvider().getName() + "/" + handler.functionName() + " consumed event " + event.getName());
			}			
		}
		
		
		return consumed;
	}
	
	private BraviBexHookHandler getHandler(final HandlerInfo info) {
		BraviBexHookProvider provider = info.getProvider();
		String functionName = info.getFunctionName();
		
		BraviBexHookHandler handler = null;
		
		// A null or empty function name returns null, which invokeHandler treats as not consumed.
		if (functionName == null || functionName.length() == 0) {
			Log.e("Missing function name in handler " + info);
			return null;
		}
		
		handler = provider.getHookHandlerInfo(functionName, info);
		
		if (handler == null) {
			Log.e("Could not find handler named " + functionName + " from provider " + provider.getName());
		}
		
		return handler;
	}
}
