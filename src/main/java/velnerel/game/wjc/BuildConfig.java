package velnerel.game.wjc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "velnerel.game.wjc";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202310101;
  public static final String VERSION_NAME = "1.00.07";
}
