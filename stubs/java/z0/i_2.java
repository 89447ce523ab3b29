// Stand-in for datatransport event metadata pair (compile-only).
package z0;

public class i_2 {
    public final String a;
    public final String b;

    public i_2(String name, String value) {
        this.a = name;
        this.b = value;
    }
}
