package com.zenvavo.josephine;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvavo.josephine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Josephine4095";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "10.7.6";
}
