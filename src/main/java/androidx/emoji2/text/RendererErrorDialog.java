package androidx.emoji2.text;

import android.app.AlertDialog;

import app.camera.DialogClickListener;

import com.evlenex.vhscommon.Sview;

/* Posted to the main thread when the renderer's init (native i) returned a non-zero code, the
 * camera already stopped: a dialog that only quits, as for a failed start. */
public final class RendererErrorDialog implements Runnable {
    public final Sview view;
    public final int code;
    public final int kind;

    public RendererErrorDialog(Sview view, int code, int kind) {
        this.view = view;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.activity);
        builder.setTitle("Error");
        builder.setMessage("Couldn't start the video renderer.\n[" + code + ", " + Sview.rxGetErr() + "]");
        builder.setCancelable(false);
        builder.setNegativeButton("Quit", new DialogClickListener(1, view));
        builder.create().show();
    }
}
