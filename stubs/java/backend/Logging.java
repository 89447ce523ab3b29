// Stand-in for datatransport Logging (compile-only).
package backend;

public class Logging {
    public static String makeTag(String tag) { return tag; }

    /**
     * Logs nothing here; datatransport's Logging writes these to the Android log.
     */
    public static void error(String tag, String message, Throwable e) {}

    public static void debug(String tag, String message, Object arg) {}
}
