// Stand-in for the Jumptap SDK's JtAdWidgetSettings (not the real SDK): the ids and app details a
// JtAdView is built with; the spot id is the key.
package com.jumptap.adtag;

public class JtAdWidgetSettings {
    String publisherId;
    String spotId;
    String siteId;
    int refreshPeriod;
    String applicationId;
    String applicationVersion;

    JtAdWidgetSettings() {
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setRefreshPeriod(int refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    @Override
    public String toString() {
        return "publisherId=" + publisherId + ", spotId=" + spotId + ", siteId=" + siteId
                + ", refreshPeriod=" + refreshPeriod + ", app=" + applicationId + " "
                + applicationVersion;
    }
}
