package com.example.cbgplugin;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
