/*
 * Shows the given message as a long toast on the importer's context; every kind value, including
 * unknown ones, leads to the same toast.
 */
package app.browser;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
	public final VideoImporter importer;
	public final String message;
	public final int kind;
	public ToastRunnable(VideoImporter importer, String message, int kind) {
		this.kind = kind;
		this.importer = importer;
		this.message = message;
	}
	public final void run() {
		switch (kind) {
		default: case 0: {
			Toast.makeText(importer.context, message, Toast.LENGTH_LONG).show();
			break;
		}
		case 1: {
			Toast.makeText(importer.context, message, Toast.LENGTH_LONG).show();
			break;
		}
		case 2: {
			Toast.makeText(importer.context, message, Toast.LENGTH_LONG).show();
			break;
		}
		}
	}
}
