// Stand-in for the TapIt SDK's AdView (not the real SDK): the AdViewCore for one zone id.
package com.tapit.adview;

import android.content.Context;

public class AdView extends AdViewCore {
    public AdView(Context context, String zoneId) {
        super(context, zoneId);
    }
}
