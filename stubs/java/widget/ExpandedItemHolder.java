// Stand-in for appcompat Toolbar.ExpandedActionViewMenuPresenter (compile-only).
package widget;

public class ExpandedItemHolder {
    public menu.ActionItem item;
}
