// Stand-in for appcompat Toolbar menu item click listener (compile-only).
package widget;

public class ToolbarMenuListener {
    public androidx.appcompat.widget.Toolbar toolbar;
}
