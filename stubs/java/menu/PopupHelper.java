// Stand-in for appcompat MenuPopupHelper (compile-only).
package menu;

public class PopupHelper {
    public boolean isShowing() { return false; }
}
