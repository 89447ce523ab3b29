// Stand-in for datatransport SQLiteEventStore.Function (compile-only).
package persistence;

public interface StoreFunction {
    Object apply(Object input);
}
