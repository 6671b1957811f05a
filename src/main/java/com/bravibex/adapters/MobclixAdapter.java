/*
 * Serves Mobclix banner ads. handle first makes sure the Mobclix SDK has been initialised with the
 * ration key as application id, tracked by a static flag shared by every instance. It then creates
 * a banner view, registers this adapter as its listener and sets its refresh time to 0.
 * onSuccessfulLoad passes the loaded view to showAd with the banner size, and onFailedLoad
 * detaches the listener and rolls over.
 */
package com.bravibex.adapters;

import android.app.Activity;
import android.graphics.Color;

import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Ration;
import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class MobclixAdapter extends BraviBexAdapter implements
        MobclixAdViewListener {

    private MobclixAdView adView;

    /**
     * Shared by all instances. Once it is true, later handle calls skip initialisation even if
     * their ration carries a different key.
     */
    private static boolean sStarted = false;

    public MobclixAdapter(BraviBexLayout layout, Ration ration) {
        super(layout, ration);
    }

    public String adapterName() {
        return "Mobclix";
    }

    public String keywords() {
        return null;
    }

    public String query() {
        return null;
    }

    public void handle() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        if (!isMobclixStarted()) {
            // onCreateWithApplicationId is called before creating
            // MobclixAdView
            startMobclix(activity, this.ration.getKey());
        }

        // The view is built only after initialisation. handle makes no explicit load call, so
        // showing the ad depends entirely on the listener callbacks below.
        adView = new MobclixMMABannerXLAdView(activity);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.addMobclixAdViewListener(this);
        
        // The following sets the time for auto refreshing to 0.
        adView.setRefreshTime(0);
    }

    public void onFailedLoad(MobclixAdView adView, int error) {
        adView.removeMobclixAdViewListener(this);
        this.rollover();
    }
    
    public void onSuccessfulLoad(MobclixAdView adView) {
        showAd(adView, BraviBexLayout.AD_SIZE_BANNER);
    }

    // /////////////////////////////
    // ///// Unimplemented ////////
    // ///////////////////////////
    public void onAdClick(MobclixAdView adView) {
    }

    public void onCustomAdTouchThrough(MobclixAdView arg0, String arg1) {
    }

    public boolean onOpenAllocationLoad(MobclixAdView arg0, int arg1) {
        return false;
    }


    // ////////////////////////////////
    // ///////////// Helper //////////
    // //////////////////////////////
    public static boolean isMobclixStarted() {
        return sStarted;
    }

    public static void startMobclix(Activity activity, String appId) {
        // The flag is set before the SDK call, so it is already true while
        // onCreateWithApplicationId runs.
        sStarted = true;
        Mobclix.onCreateWithApplicationId(activity, appId);
    }

}
