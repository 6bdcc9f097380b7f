package com.dalsaren.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dalsaren.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 189;
  public static final String VERSION_NAME = "0.189-beta";
  public static final boolean DEBUG = false;
  public static final boolean SELF_UPDATE = true;
  public static final boolean PREDICTIVE_BACK = false;
  public static final String CHANNEL = "direct";
}
