package id.garrevan.app;

/**
 * App-level Build Configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "id.garrevan.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.6.1";
    public static final int VERSION_CODE = 11;
    public static final String UPDATE_URL = "https://updates.example/update.json";
}
