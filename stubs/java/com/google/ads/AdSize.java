// Stand-in for the Google AdMob SDK's AdSize (not the real SDK): the banner sizes in dp; a width
// of -1 means the full width.
package com.google.ads;

public enum AdSize {
    BANNER(320, 50),
    IAB_MRECT(300, 250),
    IAB_BANNER(468, 60),
    IAB_LEADERBOARD(728, 90),
    SMART_BANNER(-1, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
