// Stand-in for appcompat Toolbar (compile-only).
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView menuView;
    public androidx.fragment.app.LazyValue menuProviders;
    public widget.ExpandedItemHolder expandedItemHolder;
}
