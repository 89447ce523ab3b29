// Stand-in for appcompat menu visibility callback type (compile-only).
package androidx.fragment.app;

public class MenuVisibilityCallback {
}
