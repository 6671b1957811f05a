/*
 * Maps the hook name "interstitialAd" to the InMobi interstitial handler class, loaded by name;
 * any other name gets null.
 */
package com.bravibex.hooks;

public class InMobiHookProvider extends BraviBexHookProvider {

	@Override
	public String getName() {
		return "InMobi";
	}

	@Override
	public BraviBexHookHandler getHookHandler(String name) {
		if ("interstitialAd".equals(name)) {
			return getHookHandlerClass("com.bravibex.hooks.InMobiInsterstitialHookHandler");
		}
		
		return null;
	}

}
