package app.vellevel.systems;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.vellevel.systems";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final String FLAVOR = "direct";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean SELF_UPDATE = true;
}
