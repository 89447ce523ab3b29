// Stand-in for datatransport EventStoreConfig (compile-only).
package persistence;

public class EventStoreConfig {
    public int loadBatchSize;
    public long cleanupAge;
}
