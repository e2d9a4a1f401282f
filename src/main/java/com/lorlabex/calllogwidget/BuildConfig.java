package com.lorlabex.calllogwidget;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorlabex.calllogwidget.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "Free-6.0";
  // Fields from product flavor: free
  public static final String PAID_PACKAGE_NAME = "com.lorlabex.calllogwidget.paid";
  public static final boolean IS_FREE = true;
}
