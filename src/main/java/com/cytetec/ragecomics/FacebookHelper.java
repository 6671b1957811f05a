/*
 * Posts a comic's title and link to the user's Facebook feed through the Facebook Android SDK. One
 * Facebook object is created lazily, with its token and expiry restored from the default shared
 * preferences. share opens the feed dialog when the session is valid; otherwise it starts
 * authorization and keeps the title and link, and a successful login saves the token and calls
 * sharePending to post them. The host activity must forward onResume and onActivityResult so the
 * token can be extended and the login result delivered. Errors are shown as toasts.
 */
package com.cytetec.ragecomics;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
  protected static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
  protected static final String FACEBOOK_TOKEN_KEY = "facebook_access_token";
  protected static final String FACEBOOK_TOKEN_EXPIRES_KEY = "facebook_acess_token_expires";

  /**
   * May be null; every step that needs UI checks it, and setActivity lets the helper follow a new
   * activity instance.
   */
  protected Activity mActivity;
  protected Facebook mFacebook;
  
  protected String mPendingTitle;
  protected String mPendingLink;
  
  public FacebookHelper(Activity activity) {
    mActivity = activity;
  }
  
  public Activity getActivity() {
    return mActivity;
  }
  
  public void setActivity(Activity activity) {
    mActivity = activity;
  }

  public void onResume() {
    initializeFacebookInstance();

    // Try to extend access token if needed
    mFacebook.extendAccessTokenIfNeeded(mActivity, null);
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    initializeFacebookInstance();
    mFacebook.authorizeCallback(requestCode, resultCode, data);
  }

  /**
   * Runs only once per helper, so later calls keep the same instance and do not reread
   * preferences; a null token and a 0 expiry mean nothing is stored.
   */
  private void initializeFacebookInstance() {
    if (mFacebook == null) {
      mFacebook = new Facebook(FACEBOOK_APP_ID);
             
      // Pick stored access token
      SharedPreferences prefs = getDefaultSharedPreferences();
      String access_token = prefs.getString(FACEBOOK_TOKEN_KEY, null);
      long expires = prefs.getLong(FACEBOOK_TOKEN_EXPIRES_KEY, 0);
       
      if (access_token != null) {
        mFacebook.setAccessToken(access_token);
      }
      if (expires != 0) {
        mFacebook.setAccessExpires(expires);
      }
    }
  }
  
  /**
   * Returns true only for an already valid session; when it starts authorization it returns false
   * at once, and the outcome arrives later through the listener; with no activity it returns false
   * without prompting.
   */
  private boolean initializeFacebook() {
    initializeFacebookInstance();

    // Only authenticate if the user currently has no valid
    // access token
    boolean validSession = false;
    if (!mFacebook.isSessionValid()) {
      if (mActivity != null) {
        mFacebook.authorize(mActivity, new Facebook.DialogListener() {
          @Override
          public void onComplete(Bundle values) {
            SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();
            editor.putString(FACEBOOK_TOKEN_KEY, mFacebook.getAccessToken());
            editor.putLong(FACEBOOK_TOKEN_EXPIRES_KEY, mFacebook.getAccessExpires());
            editor.commit();
            // After the token is saved, the post deferred by share is attempted.
            sharePending();
          }
    
          @Override
          public void onFacebookError(FacebookError e) {
            showFacebookError(e);
          }
        
          @Override
          public void onError(DialogError e) {
            showFacebookError(e);
          }
  
          @Override
          public void onCancel() {
          }
        });
      }
      else {
        validSession = false;
      }
    }
    else {
      validSession = true;
    }
    
    return validSession;
  }

  private void showFacebookErrorMessage(String message) {
    if (mActivity != null) {
      String template = mActivity.getString(R.string.error_connecting_to_facebook_s);
      message = String.format(template, message);
      Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }
  }
    
  private void showFacebookError(Throwable t) {
    showFacebookErrorMessage(t.getMessage());
  }
    
  public void share(final String title, final String link) {
    // Does nothing when no activity is attached.
    if (mActivity != null) {
      // No authenticated yet, set pending variables and authenticate
      // They will be shared when OnComplete is called
      if (!initializeFacebook()) {
        // A later request overwrites these, so only the most recent post waits for login.
        mPendingTitle = title;
        mPendingLink = link;
      }
      // Already authenticated
      else {
        Bundle params = new Bundle();
        params.putString("name", title);
        params.putString("link", link);

        JSONObject rageComics = new JSONObject();
        try {
          rageComics.put("link", mActivity.getString(R.string.rage_comics_url));
          rageComics.put("name", mActivity.getString(R.string.get_rage_comics));
        } catch (JSONException err) {
          err.printStackTrace();
        }

        JSONArray array = new JSONArray();
        array.put(rageComics);

        // The feed dialog takes actions as a JSON array string holding one object with link and
        // name.
        params.putString("actions", array.toString());
        
        mFacebook.dialog(mActivity, "feed", params, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
              boolean needsNewToken = false;
              String errorMessage = null;

              // The dialog reports some failures through onComplete's bundle instead of the error
              // callbacks; a message that mentions both "access" and "token", or code "190", is
              // treated as needing a new token.
              if (values.containsKey("error_msg")) {
                errorMessage = values.getString("error_msg");
                if (errorMessage.contains("access") && errorMessage.contains("token")) {
                  needsNewToken = true;
                }
              }

              if (values.containsKey("error_code")) {
                String errorCode = values.getString("error_code");
                if (errorCode.equals("190")) {
                  needsNewToken = true;
                }
              }

              if (needsNewToken) {
                // With both cleared the session is no longer valid, so initializeFacebook starts a
                // new login.
                mFacebook.setAccessExpires(0);
                mFacebook.setAccessToken(null);
                initializeFacebook();
              }
              else if (errorMessage != null) {
                showFacebookErrorMessage(errorMessage);
              }
            }
  
            @Override
            public void onFacebookError(FacebookError e) {
                showFacebookError(e);
            }
            
            @Override
            public void onError(DialogError e) {
                showFacebookError(e);
            }

            @Override
            public void onCancel() {
                // No action.
            }
        });
      }
    }
  }
  
  protected void sharePending() {
    // Both values must be set; they are cleared after the call, so each pending post is attempted
    // once.
    if (mPendingTitle != null && mPendingLink != null) {
      share(mPendingTitle, mPendingLink);
      mPendingTitle = null;
      mPendingLink = null;
    }
  }
      
  private SharedPreferences getDefaultSharedPreferences() {
    // Uses the activity as the context, so it needs mActivity to be non-null.
    return PreferenceManager.getDefaultSharedPreferences(mActivity); 
  }
}
