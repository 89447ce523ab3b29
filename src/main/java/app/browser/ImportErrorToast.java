/*
 * Shows one long toast on the importer's context explaining why the video or audio tracks of an
 * import couldn't be used, with the message chosen by kind.
 */
package app.browser;

import android.widget.Toast;

public final class ImportErrorToast implements Runnable {
	public final VideoImporter importer;
	public final int kind;
	public ImportErrorToast(VideoImporter importer, int kind) {
		this.kind = kind;
		this.importer = importer;
	}
	public final void run() {
		// Kinds 3 and 4 show the same text, and any value outside 0 to 4 gets the
		// unsupported-codec message of kind 2.
		switch (kind) {
		// Kind 0 is the only message about video; the others warn that the output will be silent.
		case 0: {
			Toast.makeText(importer.context, "No supported video tracks found.\nTry re-encoding the video.",
				Toast.LENGTH_LONG).show();
			break;
		}
		case 1: {
			Toast.makeText(importer.context, "Couldn't parse audio. Output video won't have sound.",
				Toast.LENGTH_LONG).show();
			break;
		}
		case 2: {
			Toast.makeText(importer.context, "Unsupported audio codec. Output video won't have sound.",
				Toast.LENGTH_LONG).show();
			break;
		}
		case 3: {
			Toast.makeText(importer.context, "No supported audio tracks found.\nOutput video won't have sound.",
				Toast.LENGTH_LONG).show();
			break;
		}
		case 4: {
			Toast.makeText(importer.context, "No supported audio tracks found.\nOutput video won't have sound.",
				Toast.LENGTH_LONG).show();
			break;
		}
		default: {
			Toast.makeText(importer.context, "Unsupported audio codec. Output video won't have sound.",
				Toast.LENGTH_LONG).show();
			break;
		}
		}
	}
}
