package com.cytetec.ragecomics;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
