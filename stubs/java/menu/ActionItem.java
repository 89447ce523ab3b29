// Stand-in for appcompat MenuItemImpl (compile-only).
package menu;

public class ActionItem {
    public boolean collapseActionView() { return false; }
}
