/*
 * Serves Jumptap ads. handle reads the spot, publisher and site ids from the ration and fills a
 * widget settings object along with the app's package name and version. It then builds a JtAdView
 * and asks it for one ad. Results arrive through the listener callbacks: onNewAd hands the view to
 * showAd, while onAdError and onNoAdFound call rollover. The view is not stored in a field; the
 * callbacks receive it as an argument.
 */
package com.bravibex.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Ration;
import com.bravibex.util.Log;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;

public class JumptapAdapter extends BraviBexAdapter implements
        JtAdViewListener {
    public JumptapAdapter(BraviBexLayout layout, Ration ration) {
        super(layout, ration);
    }

    @Override
    public String adapterName() {
        return "Jumptap";
    }

    @Override
    public void handle() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        // The ration key is used as the spot id.
        String spotID = ration.getKey();
        // publisher_id and site_id are read as named string values of the ration, separate from
        // its key.
        String publisherID = ration.getStringForKey("publisher_id");
        String siteID = ration.getStringForKey("site_id");
        String appName = activity.getPackageName();
        // Starts as an empty string, so the settings still receive a version if the package lookup
        // below throws.
        String appVers = "";
        try {
            appVers = activity.getPackageManager().getPackageInfo(appName, 0).versionName;

        } catch (PackageManager.NameNotFoundException e1) {
            // This should not be possible - the app doesn't find
            // itself!
        }

        JtAdWidgetSettings widgetSettings = JtAdWidgetSettingsFactory
                .createWidgetSettings();
        widgetSettings.setPublisherId(publisherID);
        widgetSettings.setSpotId(spotID);
        widgetSettings.setSiteId(siteID);
        widgetSettings.setRefreshPeriod(0);
        widgetSettings.setApplicationId(appName);
        widgetSettings.setApplicationVersion(appVers);

        JtAdView view = null;
        try {
            // If the view cannot be built, the adapter rolls over to the next network.
            view = new JtAdView(activity, widgetSettings);
        } catch (JtException e) {
            Log.e("Exception in Jumptap adapter", e);
            this.rollover();
            return;
        }

        // The listener is registered before refreshAd so that a result arriving straight away is
        // not missed.
        view.setAdViewListener(this);
        view.refreshAd();
    }

    public void onAdError(JtAdView adView, int arg1, int arg2) {
        // Clearing the listener keeps later events from this failed view away from the adapter
        // once it has rolled over.
        adView.setAdViewListener(null);
        this.log("Ad failed");
        this.rollover();
    }
    

    public void onNewAd(JtAdView adView, int phoneType, String url) {
        showAd(adView, 0);
    }

    /**
     * An empty fill is handled like an error: the adapter rolls over.
     */
    public void onNoAdFound(JtAdView arg0, int arg1) {
        this.log("Failed to find ad");
        this.rollover();
    }

    
    
    // /////////////////////////////
    // ///// Unimplemented ////////
    // ///////////////////////////

    public void onBannerClicked(JtAdView arg0, int arg1) {
    }

    public void onBeginAdInteraction(JtAdView arg0, int arg1) {
    }

    public void onContract(JtAdView arg0, int arg1) {
    }

    public void onEndAdInteraction(JtAdView arg0, int arg1) {
    }

    public void onExpand(JtAdView arg0, int arg1) {
    }

    public void onFocusChange(JtAdView arg0, int arg1, boolean arg2) {
    }

    public void onHide(JtAdView arg0, int arg1) {
    }

    public void onInterstitialDismissed(JtAdView arg0, int arg1) {
    }

    public void onLaunchActivity(JtAdView arg0, int arg1) {
    }

    public void onReturnFromActivity(JtAdView arg0, int arg1) {
    }

}
