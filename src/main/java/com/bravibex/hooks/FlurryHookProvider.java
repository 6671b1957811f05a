/*
 * Provider for the Flurry library that answers only the function name "log", with a new
 * FlurryLogHookHandler, and returns null for any other name.
 */
package com.bravibex.hooks;

public class FlurryHookProvider extends BraviBexHookProvider {

	@Override
	public String getName() {
		return "Flurry";
	}

	@Override
	public BraviBexHookHandler getHookHandler(final String functionName) {
		BraviBexHookHandler ret = null;
		
		if ("log".equals(functionName)) {
			ret = getHookHandlerClass("com.bravibex.hooks.FlurryLogHookHandler");
		}

		return ret;
	}

}
