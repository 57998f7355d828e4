package com.selnolia;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
