// Stand-in for appcompat StandardMenuPopup (compile-only).
package menu;

import android.view.View;

public class SubmenuPopup {
    public widget.DropdownPopup popup;
    public View anchorView;

    /**
     * Always false here; appcompat asks its popup window.
     */
    public boolean isShowing() { return false; }

    public void dismiss() {}
}
