/*
 * Serves banner ads from Google's AdMob SDK inside a BraviBexLayout. handle builds an AdView sized
 * from the ration's ad size and registers this adapter as its listener. It then loads one request,
 * which requestForBraviBexLayout builds from the static targeting settings. The SDK then calls
 * back: onReceiveAd passes the view to showAd, and onFailedToReceiveAd detaches the listener and
 * asks the layout to roll over. The view is kept in a field so that willDestroy can destroy it
 * later. It is null if handle returned early because the layout or activity was already gone.
 */
package com.bravibex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.bravibex.BraviBexLayout;
import com.bravibex.BraviBexTargeting;
import com.bravibex.obj.Ration;
import com.bravibex.util.BraviBexUtil;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class GoogleAdMobAdsAdapter extends BraviBexAdapter implements AdListener {

    /**
     * Set only by handle. It stays null when the layout or activity reference had already been
     * cleared, which is why willDestroy checks it.
     */
    private AdView adView;

    public GoogleAdMobAdsAdapter(BraviBexLayout layout, Ration ration) {
        super(layout, ration);
    }

    /**
     * Builds the request from static BraviBexTargeting values plus the layout's location setting.
     * Gender, birthday and keywords are always set; the test device and location are added only
     * when their conditions hold.
     */
    protected AdRequest requestForBraviBexLayout(BraviBexLayout layout) {
        AdRequest request = new AdRequest();
        if (BraviBexTargeting.getTestMode()) {
            Activity activity = layout.activityReference.get();
            // The activity is held through a reference that may have been cleared. In test mode
            // the encoded device id is added only if the activity still exists; otherwise the
            // request goes out without a test device.
            if (activity != null) {
                Context applicationContext = activity.getApplicationContext();
                String encodedDeviceId = BraviBexUtil
                        .getEncodedDeviceId(applicationContext);
                request.addTestDevice(encodedDeviceId);
            }
        }

        request.setGender(genderForBraviBexTargeting());
        request.setBirthday(BraviBexTargeting.getBirthDate());

        // Location is attached only when the layout's extra settings have locationOn equal to 1.
        // Any other value leaves the request without a location.
        if (layout.extra.locationOn == 1) {
            request.setLocation(layout.braviBexManager.getLocation());
        }

        request.setKeywords(BraviBexTargeting.getKeywordSet());

        return request;
    }

    protected AdRequest.Gender genderForBraviBexTargeting() {
        // Stays null for any gender other than MALE or FEMALE, so the request then carries no
        // gender.
        AdRequest.Gender gender = null;
        switch (BraviBexTargeting.getGender()) {
            case MALE:
                gender = AdRequest.Gender.MALE;
                break;

            case FEMALE:
                gender = AdRequest.Gender.FEMALE;
                break;
        }

        return gender;
    }

    public String adapterName() {
        return "GoogleAdMob";
    }

    public void handle() {
        BraviBexLayout layout = this.braviBexLayoutReference.get();
        if (layout != null) {

            Activity activity = layout.activityReference.get();
            if (activity != null) {

                AdSize adMobSize = AdSize.SMART_BANNER;

                // Maps the ration's size to an AdMob size.
                switch (this.getAdSize()) {
                    case BraviBexLayout.AD_SIZE_BANNER:
                        adMobSize = AdSize.BANNER;
                        break;

                    case BraviBexLayout.AD_SIZE_MEDIUM_RECTANGLE:
                        adMobSize = AdSize.IAB_MRECT;
                        break;

                    case BraviBexLayout.AD_SIZE_IAB_BANNER:
                        adMobSize = AdSize.IAB_BANNER;
                        break;

                    case BraviBexLayout.AD_SIZE_LEADERBOARD:
                        adMobSize = AdSize.IAB_LEADERBOARD;
                        break;

                    // Auto and any other size fall back to a smart banner
                    case BraviBexLayout.AD_SIZE_AUTO:
                    default:
                        adMobSize = AdSize.SMART_BANNER;
                        break;
                }

                this.adView = new AdView(activity, adMobSize, this.ration.getKey());
                this.adView.setBackgroundColor(Color.TRANSPARENT);
                this.adView.setAdListener(this);

                AdRequest request = this.requestForBraviBexLayout(layout);
                this.adView.loadAd(request);
            }

        }
    }

    public void onReceiveAd(Ad ad) {
        if (!(ad instanceof AdView)) {
            log("Invalid AdView");
        } else {
            showAd((AdView) ad, 0);
        }
    }

    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        log("failure (" + errorCode + ")");
        // The listener is detached before the layout is asked to roll over, so further callbacks
        // from this failed ad no longer reach the adapter.
        ad.setAdListener(null);

        BraviBexLayout layout = braviBexLayoutReference.get();
        if (layout != null) {
            layout.rollover();
        }
    }

    public void willDestroy() {
        this.log("AdView will get destroyed");
        if (adView != null) {
            adView.destroy();
        }
    }

    public void onDismissScreen(Ad ad) {
    }

    public void onLeaveApplication(Ad ad) {
    }

    public void onPresentScreen(Ad ad) {
    }

}
