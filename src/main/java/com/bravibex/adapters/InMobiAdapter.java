package com.bravibex.adapters;

import com.bravibex.BraviBexTargeting;
import com.inmobi.androidsdk.IMAdRequest;

/**
 * InMobi support. Only the targeting mapping is here: the banner adapter (ration type 18) needs
 * the InMobi banner view, which this build does not have, so that type stays unsupported.
 */
public class InMobiAdapter {

    /**
     * BraviBexTargeting's gender as InMobi's; NONE when unknown.
     */
    public static IMAdRequest.GenderType getGender() {
        switch (BraviBexTargeting.getGender()) {
            case MALE:
                return IMAdRequest.GenderType.MALE;
            case FEMALE:
                return IMAdRequest.GenderType.FEMALE;
            default:
                // UNKNOWN lands here, so InMobi is given no gender.
                return IMAdRequest.GenderType.NONE;
        }
    }
}
