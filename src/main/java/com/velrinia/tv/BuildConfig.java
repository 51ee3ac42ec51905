package com.velrinia.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "foreignfilm.velrinia.tv";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "foreignfilm";
  public final static int VERSION_CODE = 126;
  public final static String VERSION_NAME = "9.5";
}
