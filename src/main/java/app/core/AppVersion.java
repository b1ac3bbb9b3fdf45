package app.core;

/** The app's version name, set at start. */
public final class AppVersion {
    private static String version = "";

    public static void set(String name) {
        version = name == null ? "" : name;
    }

    public static String getVersion() {
        return version;
    }
}
