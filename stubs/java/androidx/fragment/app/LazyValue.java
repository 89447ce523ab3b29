// Stand-in for a library value holder with a lazy get() (compile-only).
package androidx.fragment.app;

public class LazyValue {
    public Object value;

    public Object get() { return value; }
}
