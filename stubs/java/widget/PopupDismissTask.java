// Stand-in for appcompat ListPopupWindow resize task (compile-only).
package widget;

public class PopupDismissTask implements Runnable {
    @Override
    public void run() {}
}
