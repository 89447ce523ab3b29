// Stand-in for datatransport TransportContext (compile-only).
package s0;

public class i_2 {
    public final String a;
    public final byte[] b;
    public final p0.b c;

    public i_2(String backendName, byte[] extras, p0.b priority) {
        this.a = backendName;
        this.b = extras;
        this.c = priority;
    }
}
