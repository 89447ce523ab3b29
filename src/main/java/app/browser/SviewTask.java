/*
 * Runnable with two modes fixed at construction: kind 0 shows a non-cancellable alert on the
 * view's activity, and kind 1 runs a TaskCallable and posts its result through a Handler. The
 * untyped fields mean different things per kind.
 */
package app.browser;

import android.app.AlertDialog;
import android.os.Handler;

import app.camera.TaskRunnable;
import app.task.TaskCallable;
import app.task.TaskCallback;

import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscommon.Sview;

public final class SviewTask implements Runnable {
	public final int kind;
	public Object title, payload;
	public Object owner;
	
	public SviewTask(Sview v, String title, String f) {
		kind = 0;
		owner = v;
		this.title = title;
		payload = f;
	}
	
	/**
	 * The no-argument form leaves title, payload and owner null; run casts them to TaskCallable,
	 * TaskCallback and Handler, so they must be set before it runs.
	 */
	public SviewTask() {
		kind = 1;
	}
	
	@Override
	public void run() {
		switch (kind) {
		case 0: {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				((Sview)owner).activity);
			builder.setTitle((String)title);
			builder.setMessage((String)payload);
			// With cancel disabled, the OK button is the way the user closes the dialog.
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.GENERAL_NAV_OK_ITEM_TITLE, new DialogButtonListener(2));
			builder.create().show();
			break;
		}
		default: {
			Object result = null;
			try {
				result = ((TaskCallable)title).call();
			} catch (Exception e) {
				// A failed task leaves the result null
			}
			TaskCallback callback = (TaskCallback)payload;
			((Handler)owner).post(new TaskRunnable(callback, result, 7, false));
			break;
		}
		}
	}
}
