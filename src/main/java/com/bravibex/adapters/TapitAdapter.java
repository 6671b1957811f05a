/*
 * Serves TapIt ads through a FixedTapitAdView created in handle, sized to the layout's current
 * width and height and given the ration key. requestAd starts one download. The download callbacks
 * log its start, show the view at the non-auto ad size on end, or detach the listener and roll
 * over on error.
 */
package com.bravibex.adapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Ration;
import com.tapit.adview.AdViewCore;

public class TapitAdapter extends BraviBexAdapter implements AdViewCore.OnAdDownload {

    private FixedTapitAdView adView;

    public TapitAdapter(BraviBexLayout layout, Ration ration) {
        super(layout, ration);
    }

    public String adapterName() {
        return "TapIt";
    }

    public void handle() {
        // Both the layout and the activity may already be gone. If either is, no view is created
        // and no request is made.
        BraviBexLayout layout = this.braviBexLayoutReference.get();
        if (layout == null) {
            return;
        }

        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        this.adView = new FixedTapitAdView(activity, this.ration.getKey());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(layout.getWidth(), layout.getHeight());
        this.adView.setLayoutParams(params);
        this.adView.setOnAdDownload(this);
        this.adView.setUpdateTime(0);
        this.adView.requestAd();
    }

    public void begin() {
        this.log("Began downloading ad");
    }

    public void end() {
        this.showAd(this.adView, this.getNonAutoAdSize());
    }

    public void error(String errorMessage) {
        this.adView.setOnAdDownload(null);
        this.rollover();
    }
    
    public void willDestroy() {
        if(adView != null) {
            ViewParent subviewParent = adView.getParent();
            if(subviewParent != null && subviewParent instanceof ViewGroup) {
                ((ViewGroup)subviewParent).removeView(adView);
            }
            adView.destroy();
            // The field is cleared so that a repeated willDestroy skips the removal and the
            // destroy.
            adView = null;
        }
        super.willDestroy();
    }

}
