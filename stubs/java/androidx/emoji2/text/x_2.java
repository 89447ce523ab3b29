// Stand-in for datatransport context builder (compile-only).
package androidx.emoji2.text;

public class x_2 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
}
