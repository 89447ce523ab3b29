// Stand-in for appcompat Toolbar (compile-only).
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView a;
    public androidx.fragment.app.e_2 G;
    public widget.ExpandedItemHolder K;
}
