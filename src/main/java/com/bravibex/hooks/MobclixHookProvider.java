/*
 * Maps the hook name "fullscreenAd" to the Mobclix full-screen handler class, loaded by name; any
 * other name gets null.
 */
package com.bravibex.hooks;

public class MobclixHookProvider extends BraviBexHookProvider {

	@Override
	public String getName() {
		return "Mobclix";
	}

	@Override
	public BraviBexHookHandler getHookHandler(String name) {
		if ("fullscreenAd".equals(name)) {
			return getHookHandlerClass("com.bravibex.hooks.MobclixFullscreenHookHandler");
		}
		
		return null;
	}

}
