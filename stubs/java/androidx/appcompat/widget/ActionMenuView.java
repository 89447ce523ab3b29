// Stand-in for appcompat ActionMenuView (compile-only).
package androidx.appcompat.widget;

public class ActionMenuView {
    public widget.OverflowPresenter presenter;
    public widget.ToolbarMenuListener menuItemClickListener;
}
