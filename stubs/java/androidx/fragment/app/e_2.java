// Stand-in for a library value holder with a lazy get() (compile-only).
package androidx.fragment.app;

public class e_2 {
    public Object b;

    public Object get() { return b; }
}
