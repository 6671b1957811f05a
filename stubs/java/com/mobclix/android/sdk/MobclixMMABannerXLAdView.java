// Stand-in for the Mobclix SDK's MobclixMMABannerXLAdView (not the real SDK): the 320x50 banner
// flavour of MobclixAdView.
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {
    public MobclixMMABannerXLAdView(Activity activity) {
        super(activity);
    }
}
