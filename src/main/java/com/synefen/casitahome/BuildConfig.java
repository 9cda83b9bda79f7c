package com.synefen.casitahome;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.synefen.casitahome";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String UPDATE_URL = "https://release-feed.example/feed.json";
  public static final String VERSION_NAME = "1.1";
  public static final int VERSION_CODE = 11;
  public static final String TV_USER = "";
  public static final String TV_PASS = "";
}
