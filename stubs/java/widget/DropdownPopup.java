// Stand-in for appcompat ListPopupWindow (compile-only).
package widget;

import android.os.Handler;
import android.widget.PopupWindow;

public class DropdownPopup {
    public boolean modal;
    public PopupDismissTask dismissTask;
    public Handler handler;
    public PopupWindow popupWindow;

    /**
     * Does nothing here, unlike ListPopupWindow.show, which displays the popup.
     */
    public void show() {}
}
