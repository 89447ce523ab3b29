// Stand-in for appcompat ActionMenuPresenter.OverflowPopup (compile-only).
package widget;

import android.view.View;

public class OverflowMenuPopup extends menu.PopupHelper {
    public View anchor;

    /**
     * Always false and shows nothing, unlike MenuPopupHelper.tryShow, which shows the popup and
     * returns true when it has an anchor.
     */
    public boolean tryShow() { return false; }

    public void show(int x, int y, boolean useOffsets, boolean showTitle) {}
}
