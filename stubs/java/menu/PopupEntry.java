// Stand-in for appcompat CascadingMenuPopup.CascadingMenuInfo (compile-only).
package menu;

public class PopupEntry {
    public widget.DropdownPopup popup;
}
