// Stand-in for datatransport EventInternal (compile-only).
package s0;

public class h_2 {
    public i.p_2 c() { return null; }
}
