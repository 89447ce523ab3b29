// Stand-in for datatransport TransportRuntime (compile-only).
package runtime;

public class TransportEngine {
    /**
     * Keeps none of its arguments, unlike TransportRuntime.
     */
    public TransportEngine(common.WallClock clock, connection.ElapsedClock uptime, EventScheduler scheduler, EventUploader uploader, providers.InstanceSource init) {}
}
