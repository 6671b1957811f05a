/*
 * Shows a Mobclix full-screen ad for the "fullscreenAd" hook. handle makes sure the Mobclix SDK is
 * started with the provider's key, then requests and displays an ad in one call, with this handler
 * as listener. A finished load reports an impression; a failed load calls failedToDispatchEvent.
 */
package com.bravibex.hooks;

import android.app.Activity;

import com.bravibex.BraviBex;
import com.bravibex.adapters.MobclixAdapter;
import com.bravibex.obj.Event;
import com.bravibex.util.Log;
import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdViewListener;

public class MobclixFullscreenHookHandler extends BraviBexHookHandler implements MobclixFullScreenAdViewListener {

	@Override
	public String functionName() {
		return "fullscreenAd";
	}

	@Override
	public boolean handle(Event ev, int status) {
		Activity a = BraviBex.getActiveActivity();
		if (a != null) {

			// Starting is skipped once MobclixAdapter reports the SDK running, so later hooks
			// reuse the app id that was used first.
			if (!MobclixAdapter.isMobclixStarted()) {
				String appId = getProvider().getKey();
				MobclixAdapter.startMobclix(a, appId);
			}

			MobclixFullScreenAdView adView = new MobclixFullScreenAdView(a);
			adView.addMobclixAdViewListener(this);
			adView.requestAndDisplayAd();
			// The request consumes the event; a failure hands it on through failedToDispatchEvent.
			return true;
		}

		// With no active activity the hook is declined.
		return false;
	}

	@Override
	public boolean getDisplaysAds() {
		return true;
	}

	@Override
	public void onFailedLoad(MobclixFullScreenAdView arg0, int arg1) {
		Log.d("Mobclix fullscreen ad failed to load");
		failedToDispatchEvent();
	}

	@Override
	public void onFinishLoad(MobclixFullScreenAdView arg0) {
		Log.d("Mobclix fullscreen loaded ad");
		reportHookImpression();
	}

	@Override
	public String keywords() {
		// No keywords or query are supplied for the ad request.
		return null;
	}

	@Override
	public String query() {
		return null;
	}

	@Override
	public void onPresentAd(MobclixFullScreenAdView arg0) {
	}

	@Override
	public void onDismissAd(MobclixFullScreenAdView arg0) {
	}

}
