// Stand-in for datatransport Uploader (compile-only).
package y0;

public class j_2 {
    public Object c;
    public Object i;
}
