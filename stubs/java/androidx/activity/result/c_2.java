// Stand-in for datatransport CCT backend request holder (compile-only).
package androidx.activity.result;

public class c_2 {
    public Object b_2;
    public Object c;
    public Object d_2;

    public void k(runtime.BackendContext context, int attempt, boolean force) {}
}
