// Stand-in for appcompat MenuBuilder (compile-only).
package menu;

public class MenuModel {
    public androidx.fragment.app.LazyValue callback;
}
