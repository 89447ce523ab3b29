// Stand-in for datatransport SQLiteEventStore.Function (compile-only).
package z0;

public interface h_2 {
    Object apply(Object input);
}
