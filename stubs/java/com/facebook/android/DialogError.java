// Stand-in for the Facebook Android SDK's DialogError (not the real SDK): a dialog error with a
// message, passed to DialogListener.onError.
package com.facebook.android;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
