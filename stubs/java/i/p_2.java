// Stand-in for datatransport EventInternal builder (compile-only).
package i;

public class p_2 {
    public void a(String name, String value) {}

    public s0.h_2 c() { return null; }
}
