// Stand-in for datatransport EventStoreConfig (compile-only).
package z0;

public class a_2 {
    public int b;
    public long cleanupAge;
}
