package com.tt.inovanex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sublimegracia.radio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sublimegracia";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "6.1";
}
