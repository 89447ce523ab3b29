package androidx.activity;

/* Posted actions, one per kind; the object they act on comes with them. */
public final class PostedAction implements Runnable {
    public final int kind;
    public final Object target;

    public PostedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /* A failed font request: the library's callback, reached from ConfigHolder only. */
    public PostedAction(androidx.fragment.app.LazyValue holder, int code) {
        this(-1, holder);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                // After a folder scan (FileListLoader): refresh the grid, show the clip count (the
                // import placeholder excluded) and close the loading spinner.
                com.evlenex.vhscommon.FileBrowser browser = ((app.browser.FileListLoader) this.target).browser;
                browser.grid.invalidateViews();
                if (browser.items == null) {
                    browser.itemCountView.setText("Couldn't access storage media!");
                } else {
                    browser.itemCountView.setText(browser.items.size() > 1
                            ? browser.getString(com.evlenex.vhscamcorder.R.string.fbrowser_numItems, browser.items.size() - 1)
                            : browser.getString(com.evlenex.vhscamcorder.R.string.fbrowser_noVideos));
                    browser.progressDialog.dismiss();
                }
                break;
            }
            case 4: {
                // After a centre double tap (SviewGestureListener): focus the hidden title editor
                // and show the keyboard; its layout pass (LayoutChangeListener) does the rest
                app.browser.EditOverlay overlay = ((app.browser.SviewGestureListener) this.target).view.editOverlay;
                overlay.editor.requestFocus();
                overlay.inputManager.showSoftInput(overlay.editor, 0);
                break;
            }
            case 5: {
                // At the end of the tutorial (SviewTaskRunnable): the first launch is over
                com.evlenex.vhscommon.Sview view = ((app.browser.SviewTaskRunnable) this.target).owner.view;
                view.firstLaunch = false;
                android.preference.PreferenceManager.getDefaultSharedPreferences(view.activity).edit()
                        .putBoolean("first_launch", false).commit();
                break;
            }
            case 6:
                // After the first layout (VhsCam.onCreate): ask for an insets pass, so the
                // insets listener pads the root and sizes the preview added on resume
                ((com.evlenex.vhscommon.VhsCam) this.target).rootLayout.requestApplyInsets();
                break;
            default:
                break;
        }
    }
}
