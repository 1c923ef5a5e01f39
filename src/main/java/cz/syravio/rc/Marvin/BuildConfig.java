package cz.syravio.rc.Marvin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.syravio.rc.Marvin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "cz.syravio.rc.Marvin";
  public static final int VERSION_CODE = 172;
  public static final String VERSION_NAME = "";
}
