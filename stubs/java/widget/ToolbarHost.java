// Stand-in for appcompat ToolbarWidgetWrapper (compile-only).
package widget;

import android.view.View;

public class ToolbarHost {
    public View view;
    public Object menu;
}
