// Stand-in for datatransport PersistedEvent (compile-only).
package z0;

public class b {
    public final long a;
    public final s0.i_2 b;
    public final s0.h_2 c;

    public b(long id, s0.i_2 context, s0.h_2 event) {
        this.a = id;
        this.b = context;
        this.c = event;
    }
}
