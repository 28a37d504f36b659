package hk.ralteto.schoolinkdev;

/**
 * The build facts an Android build would generate (crash reports read them); they match the
 * manifest.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "hk.ralteto.schoolinkdev";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
