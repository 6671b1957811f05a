/*
 * Shows an InMobi interstitial when the "interstitialAd" hook fires. handle saves the event,
 * builds an ad request from the targeting values and starts loading, with this handler as the SDK
 * listener. When the ad loads it is shown at once and an impression is reported. When loading
 * fails, failedToDispatchEvent is called.
 */
package com.bravibex.hooks;

import android.app.Activity;

import com.bravibex.BraviBex;
import com.bravibex.BraviBexTargeting;
import com.bravibex.adapters.InMobiAdapter;
import com.bravibex.obj.Event;
import com.bravibex.util.Log;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;

public class InMobiInsterstitialHookHandler extends BraviBexHookHandler implements IMAdInterstitialListener {

	@Override
	public String functionName() {
		return "interstitialAd";
	}

	@Override
	public boolean handle(Event ev, int status) {
		Activity a = BraviBex.getActiveActivity();
		// Without an active activity no ad can be created, so the event is declined before
		// anything is saved.
		if (a == null) {
			return false;
		}

		saveEvent(ev, status);

		// The ad is tied to the current activity and to the provider's configured key.
		IMAdInterstitial interstitial = new IMAdInterstitial(a, getProvider().getKey());
		interstitial.setImAdInterstitialListener(this);

		IMAdRequest request = new IMAdRequest();
		request.setAge(BraviBexTargeting.getAge());
		// Gender is taken from InMobiAdapter, while the other targeting fields come from
		// BraviBexTargeting.
		request.setGender(InMobiAdapter.getGender());
		request.setTestMode(BraviBexTargeting.getTestMode());
		request.setKeywords(BraviBexTargeting.getKeywords());
		request.setPostalCode(BraviBexTargeting.getPostalCode());

		interstitial.loadNewAd(request);

		// true only means the request has started; the outcome arrives later through the listener
		// callbacks.
		return true;
	}

	@Override
	public void onAdRequestFailed(IMAdInterstitial interstitial, IMAdRequest.ErrorCode code) {
		Log.d("InMobi interstitial failed");
		failedToDispatchEvent();
	}

	@Override
	public void onAdRequestLoaded(IMAdInterstitial interstitial) {
		Log.d("InMobi interstitial loaded");
		interstitial.show();
		reportHookImpression();
	}

	@Override
	public boolean getDisplaysAds() {
		return true;
	}

	@Override
	public void onDismissAdScreen(IMAdInterstitial arg0) {
	}

	@Override
	public void onLeaveApplication(IMAdInterstitial arg0) {
	}

	@Override
	public void onShowAdScreen(IMAdInterstitial arg0) {
	}

}
