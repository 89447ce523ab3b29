// Stand-in for datatransport context builder (compile-only).
package androidx.emoji2.text;

public class QuadHolder {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
}
