package com.welrolia.yescloudbill;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.welrolia.sanoftpos.legacy";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "welrolia";

  public static final int VERSION_CODE = 96;

  public static final String VERSION_NAME = "2.6.31";
}
