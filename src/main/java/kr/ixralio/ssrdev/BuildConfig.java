package kr.ixralio.ssrdev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.smilegate.chaoszero.stove.google";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stove";
  public static final int VERSION_CODE = 171008850;
  public static final String VERSION_NAME = "1.0.885";
}
