package com.sm.plugin.SamsungGroupPlay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
