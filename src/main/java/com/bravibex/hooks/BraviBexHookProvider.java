/*
 * Base for integration providers. getProvider maps the numeric "code" in a provider's JSON to a
 * subclass name and creates that class by reflection through its public no-argument constructor.
 * It then stores the JSON as config and calls initialize. Subclasses supply a name and map
 * function names to handler classes, which getHookHandlerClass also creates by reflection.
 * BraviBexHook uses getHookHandlerInfo, which attaches the HandlerInfo to each handler it returns.
 */
package com.bravibex.hooks;

import com.bravibex.BraviBex;
import com.bravibex.obj.HandlerInfo;
import com.bravibex.util.BraviBexUtil;
import com.bravibex.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public abstract class BraviBexHookProvider {
	
	/**
	 * These codes are accepted in the "code" field, and each one selects a subclass by class name
	 * in getProvider.
	 */
	public static final int BRAVIBEX_HOOK_PROVIDER_FLURRY = 1;
	public static final int BRAVIBEX_HOOK_PROVIDER_MOBCLIX = 2;
	public static final int BRAVIBEX_HOOK_PROVIDER_INMOBI = 3;
	public static final int BRAVIBEX_HOOK_PROVIDER_MOPUB = 4;
	
	/**
	 * The config is set before initialize runs, so an initialize override can already read getKey
	 * and getCode.
	 */
	protected JSONObject mConfig;
	
	public abstract String getName();
	public abstract BraviBexHookHandler getHookHandler(final String functionName);
	
	public JSONObject getConfig() {
		return mConfig;
	}
	
	public void setConfig(final JSONObject config) {
		mConfig = config;
	}
	
	/**
	 * Extension point for subclasses, called once by getProvider right after setConfig.
	 */
	public void initialize() {
		
	}
	
	public String getKey() {
		return BraviBexUtil.getJSONStringForKey(mConfig, "key", BraviBex.isTablet(), BraviBex.getVariant());
	}
	
	public int getCode() {
		return BraviBexUtil.getJSONIntForKey(mConfig, "code", BraviBex.isTablet(), BraviBex.getVariant());
	}
	
	/**
	 * Returns null when the class is missing, has no public no-argument constructor or its
	 * constructor throws; these errors are swallowed without a log.
	 */
	protected BraviBexHookHandler getHookHandlerClass(final String handlerClassName) {
		BraviBexHookHandler hookClassInstance = null;
		
		try {
			@SuppressWarnings("unchecked")
			Class<? extends BraviBexHookHandler> hookClass = (Class<? extends BraviBexHookHandler>) Class.forName(handlerClassName);
			Constructor<? extends BraviBexHookHandler> constructor = hookClass.getConstructor();
			hookClassInstance = constructor.newInstance();
		} catch (ClassNotFoundException e1) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}	
		
		return hookClassInstance;
	}
	
	/**
	 * Uses the same reflective pattern, so any failure gives null, which the manager then logs as
	 * a missing provider.
	 */
	private static BraviBexHookProvider getHookProvider(final String providerClassName) {
		BraviBexHookProvider hookClassInstance = null;
		
		try {
			@SuppressWarnings("unchecked")
			Class<? extends BraviBexHookProvider> hookClass = (Class<? extends BraviBexHookProvider>) Class.forName(providerClassName);
			Constructor<? extends BraviBexHookProvider> constructor = hookClass.getConstructor();
			hookClassInstance = constructor.newInstance();
		} catch (ClassNotFoundException e1) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}	
		
		return hookClassInstance;
	}
	
	public static BraviBexHookProvider getProvider(final JSONObject object) {
		BraviBexHookProvider ret = null;
		
		int code = BraviBexUtil.getJSONIntForKey(object, "code", BraviBex.isTablet(), BraviBex.getVariant());
		
		// An unknown code logs an error and returns null; for example, code 5 gives no provider.
		switch (code) {
			case BRAVIBEX_HOOK_PROVIDER_FLURRY: {
				ret = getHookProvider("com.bravibex.hooks.FlurryHookProvider");
				break;
			}
			
			case BRAVIBEX_HOOK_PROVIDER_MOBCLIX: {
				ret = getHookProvider("com.bravibex.hooks.MobclixHookProvider");
				break;
			}
			
			case BRAVIBEX_HOOK_PROVIDER_INMOBI: {
				ret = getHookProvider("com.bravibex.hooks.InMobiHookProvider");
				break;
			}
			
			case BRAVIBEX_HOOK_PROVIDER_MOPUB: {
				ret = getHookProvider("com.bravibex.hooks.MopubHookProvider");
				break;
			}
			
			default: {
				Log.e("Could not find provider for code " + code);
				break;
			}
		}
		
		if (ret != null) {
			ret.setConfig(object);
			ret.initialize();
		}
		
		return ret;
	}
	
	/**
	 * The returned handler has its info set, which gives it access to its provider, its hook and
	 * its network ids.
	 */
	public BraviBexHookHandler getHookHandlerInfo(final String name, final HandlerInfo info) {
		BraviBexHookHandler handler = getHookHandler(name);
		if (handler != null) {
			handler.setInfo(info);
		}
		
		return handler;
	}
}
