package com.zalvevik.gba;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
