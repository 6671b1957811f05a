// Stand-in for the Facebook Android SDK's FacebookError (not the real SDK): an error with a
// message, passed to DialogListener.onFacebookError.
package com.facebook.android;

public class FacebookError extends Exception {
    public FacebookError(String message) {
        super(message);
    }
}
