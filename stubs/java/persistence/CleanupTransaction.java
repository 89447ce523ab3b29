// Stand-in for datatransport SQLiteEventStore clean-up function (compile-only).
package persistence;

public class CleanupTransaction {
    public CleanupTransaction(EventStore store, long cutoff) {}
}
