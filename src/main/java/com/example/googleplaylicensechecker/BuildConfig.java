package com.example.googleplaylicensechecker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
