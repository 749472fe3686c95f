package com.obvovan.ptouch.labellink;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvovan.ptouch.labellink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fluke";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "v1.0.3";
}
