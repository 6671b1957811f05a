/*
 * Maps the hook name "fullscreenAd" to the MoPub full-screen handler class, loaded by name; any
 * other name gets null.
 */
package com.bravibex.hooks;

public class MopubHookProvider extends BraviBexHookProvider {

	@Override
	public String getName() {
		return "Mopub";
	}

	@Override
	public BraviBexHookHandler getHookHandler(String name) {
		if ("fullscreenAd".equals(name)) {
			return getHookHandlerClass("com.bravibex.hooks.MopubFullscreenHookHandler");
		}
		
		return null;
	}

}
