/*
 * Loads and shows a MoPub interstitial for the "fullscreenAd" hook. handle saves the event and
 * starts loading an interstitial held in mInterstitial. The load callback shows it and reports an
 * impression, a failure calls failedToDispatchEvent, and willDestroy releases it.
 */
package com.bravibex.hooks;

import android.app.Activity;

import com.bravibex.BraviBex;
import com.bravibex.obj.Event;
import com.bravibex.util.Log;
import com.mopub.mobileads.MoPubInterstitial;

public class MopubFullscreenHookHandler extends BraviBexHookHandler implements MoPubInterstitial.MoPubInterstitialListener {

	/**
	 * Null until handle has run with an active activity.
	 */
	private MoPubInterstitial mInterstitial;

	@Override
	public String functionName() {
		return "fullscreenAd";
	}

	@Override
	public boolean handle(Event ev, int status) {
		Activity a = BraviBex.getActiveActivity();
		if (a == null) {
			return false;
		}

		saveEvent(ev, status);

		String key = getProvider().getKey();
		mInterstitial = new MoPubInterstitial(a, key);
		mInterstitial.setListener(this);
		mInterstitial.load();

		return true;
	}

	@Override
	public void willDestroy() {
		super.willDestroy();
		// Skipped when no ad was ever requested.
		if (mInterstitial != null) {
			mInterstitial.destroy();
		}
	}

	@Override
	public boolean getDisplaysAds() {
		return true;
	}

	@Override
	public void OnInterstitialFailed() {
		Log.d("Mopub fullscreen ad failed");
		failedToDispatchEvent();
	}

	@Override
	public void OnInterstitialLoaded() {
		// The ad is shown and counted only if the SDK reports it ready; otherwise nothing further
		// happens.
		if (mInterstitial.isReady()) {
			mInterstitial.show();

			Log.d("Mopub fullscreen ad loaded");
			reportHookImpression();
		}
	}

}
