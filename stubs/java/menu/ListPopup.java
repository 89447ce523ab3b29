// Stand-in for appcompat CascadingMenuPopup (compile-only).
package menu;

import android.view.View;

import java.util.ArrayList;

public class ListPopup {
    public final ArrayList<PopupEntry> popups = new ArrayList<>();
    public View anchorView;

    /**
     * Always false here, even with entries in popups; appcompat reports true while its first popup
     * shows.
     */
    public boolean isShowing() { return false; }

    public void dismiss() {}
}
