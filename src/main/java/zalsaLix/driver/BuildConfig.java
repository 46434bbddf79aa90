package zalsaLix.driver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zalsaLix.driver";
  public static final String BUILD_TYPE = "live";
  public static final String FLAVOR = "zalsalix";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "2.2.23";
}
