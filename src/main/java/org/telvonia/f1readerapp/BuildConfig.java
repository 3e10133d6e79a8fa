package org.telvonia.f1readerapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.telvonia.f1readerapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.8.3";
  public static final int VERSION_CODE = 197;
}
