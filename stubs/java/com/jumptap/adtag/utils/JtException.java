// Stand-in for the Jumptap SDK's JtException (not the real SDK): thrown when a JtAdView cannot be
// built.
package com.jumptap.adtag.utils;

public class JtException extends Exception {
    public JtException(String message) {
        super(message);
    }
}
