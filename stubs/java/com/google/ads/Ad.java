// Stand-in for the Google AdMob SDK's Ad interface (not the real SDK): something that reports to
// an AdListener.
package com.google.ads;

public interface Ad {
    void setAdListener(AdListener listener);
}
