// Stand-in for appcompat ActionMenuPresenter (compile-only).
package widget;

import android.view.View;

public class OverflowPresenter {
    public menu.MenuModel menu;
    public menu.PopupHelper overflowPopup;
    public View menuView;
    public Object pendingOpen;
}
