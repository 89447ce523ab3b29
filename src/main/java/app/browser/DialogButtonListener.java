/*
 * Dialog click listener whose action code picks the response. Code 0 does nothing, code 1
 * dismisses the dialog and ends the whole process with status 1, and any other code only
 * dismisses.
 */
package app.browser;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int action;

    public DialogButtonListener(int i) {
        this.action = i;
    }

    private void handleDialog(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                break;
            case 1:
                dialog.dismiss();
                System.exit(1);
                break;
            case 2:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
