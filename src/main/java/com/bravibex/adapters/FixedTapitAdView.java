/*
 * A Tapit AdView whose requestAd reruns the attach-to-window setup and which always reports itself
 * as shown.
 */
package com.bravibex.adapters;

import android.content.Context;

import com.tapit.adview.AdView;

class FixedTapitAdView extends AdView {
	public FixedTapitAdView(Context ctx, String zoneid) {
		super(ctx, zoneid);
	}

	public void requestAd() {
		onAttachedToWindow();
	}

	public boolean isShown() {
		return true;
	}
}
