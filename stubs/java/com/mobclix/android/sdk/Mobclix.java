// Stand-in for the Mobclix SDK's Mobclix class (not the real SDK): remembers the application id
// that the Mobclix ad views check before delivering an ad.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.util.Log;

public class Mobclix {
    static final String TAG = "StandIn/Mobclix";

    static String applicationId;

    public static void onCreateWithApplicationId(Activity activity, String appId) {
        applicationId = appId;
        Log.d(TAG, "Mobclix started with application id " + appId);
    }
}
