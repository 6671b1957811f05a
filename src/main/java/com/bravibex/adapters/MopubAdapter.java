/*
 * Serves MoPub banner ads. handle creates a MoPubView for the ration's ad unit id, turns automatic
 * refresh off and loads one ad. OnAdLoaded shows the banner at the width and height it reports,
 * and OnAdFailed detaches both listeners and rolls over. willDestroy takes the view out of its
 * parent, destroys it and clears the field.
 */
package com.bravibex.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Ration;
import com.mopub.mobileads.MoPubView;

public class MopubAdapter extends BraviBexAdapter implements MoPubView.OnAdLoadedListener,
        MoPubView.OnAdFailedListener {
    private MoPubView adView;

    public MopubAdapter(BraviBexLayout layout, Ration ration) {
        super(layout, ration);
    }

    public String adapterName() {
        return "MoPub";
    }

    public void handle() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        this.adView = new MoPubView(activity);
        this.adView.setBackgroundColor(Color.TRANSPARENT);
        this.adView.setOnAdFailedListener(this);
        this.adView.setOnAdLoadedListener(this);
        this.adView.setAdUnitId(this.ration.getKey());
        this.adView.setAutorefreshEnabled(false);
        this.adView.loadAd();
    }

    public void OnAdLoaded(MoPubView banner) {
        showAd(banner, banner.getAdWidth(), banner.getAdHeight());
    }

    public void OnAdFailed(MoPubView banner) {
        this.adView.setOnAdFailedListener(null);
        this.adView.setOnAdLoadedListener(null);
        this.rollover();
    }
    
    /**
     * Because the field is cleared after destroy, a second call leaves the view alone; the base
     * class cleanup runs either way.
     */
    public void willDestroy() {
        if(adView != null) {
            ViewParent subviewParent = adView.getParent();
            if(subviewParent != null && subviewParent instanceof ViewGroup) {
                ((ViewGroup)subviewParent).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        super.willDestroy();
    }

}
