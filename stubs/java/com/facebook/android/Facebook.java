// Stand-in for the Facebook Android SDK's Facebook class (not the real SDK): authorize signs in at
// once (posted) with a made-up token valid for 60 days; dialog logs the post and reports success.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class Facebook {
    private static final String TAG = "StandIn/Facebook";
    private static final long SIXTY_DAYS_MS = 60L * 24 * 60 * 60 * 1000;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
        Log.d(TAG, "Facebook created for app id " + appId);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, final DialogListener listener) {
        Log.d(TAG, "authorize for app id " + appId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    Log.d(TAG, "no app id, sign-in failed");
                    listener.onFacebookError(new FacebookError("No application id"));
                    return;
                }
                accessToken = "stand-in-token-" + System.currentTimeMillis();
                accessExpires = System.currentTimeMillis() + SIXTY_DAYS_MS;
                Log.d(TAG, "signed in, token expires at " + accessExpires);
                Bundle values = new Bundle();
                values.putString("access_token", accessToken);
                values.putString("expires_in", String.valueOf(SIXTY_DAYS_MS / 1000));
                listener.onComplete(values);
            }
        });
    }

    /**
     * Only logs; the SDK's version completes a sign-in begun by authorize from the returned
     * result, while here no token changes.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallback request " + requestCode + ", result " + resultCode);
    }

    public void extendAccessTokenIfNeeded(Context context, DialogListener listener) {
        // Never calls the listener or touches the token, unlike the SDK, which can refresh a token
        // that is close to expiring.
        Log.d(TAG, "extendAccessTokenIfNeeded (nothing to do)");
    }

    public void dialog(Context context, String action, Bundle parameters,
            final DialogListener listener) {
        Log.i(TAG, "dialog \"" + action + "\" posting:");
        for (String key : parameters.keySet()) {
            Log.i(TAG, "  " + key + " = " + parameters.getString(key));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Bundle values = new Bundle();
                values.putString("post_id", "stand-in-post-" + System.currentTimeMillis());
                listener.onComplete(values);
            }
        });
    }
}
