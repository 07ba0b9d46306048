package cn.telnonor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.telnonor.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.9";
  public static final int VERSION_CODE = 50900;
}
