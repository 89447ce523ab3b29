// Stand-in for datatransport Uploader: its event store and its client metrics store (compile-only).
package upload;

public class Uploader {
    public Object eventStore;
    public Object metricsStore;
}
