// Stand-in for datatransport ClientMetrics (compile-only).
package metrics;

public class ClientMetrics {
    public static int initMarker;
}
