package io.cordova.gunstrader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.cordova.gunstrader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 100092;
  public static final String VERSION_NAME = "1.0.9";
}
