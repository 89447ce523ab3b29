/*
 * Runnable that shows a long toast about a MediaCodec error on the recorder's activity; kind 0
 * only shows it, and any other kind also stops an active recording.
 */
package app.browser;

import android.widget.Toast;

public final class RecordErrorToast implements Runnable {
    final public int kind;

    public final VideoRecorder recorder;

    public RecordErrorToast(
            final VideoRecorder recorder_,
            final int kind
    ) {
        this.kind    = kind;

        this.recorder = recorder_;
    }

    @Override
    public final void run() {
        switch ( kind ) {
            case 0:
                final String msg = "Recording stopped due to unknown MediaCodec error.";
                Toast.makeText(recorder.activity, msg, Toast.LENGTH_LONG).show();
                return;

            default:
                Toast.makeText(recorder.activity, "Recording stopped due to unknown MediaCodec error.", Toast.LENGTH_LONG).show();
                // toggleRecording is called only while preview exists and reports recording, so an
                // already stopped recorder is left alone.
                if (recorder.activity.preview != null && recorder.activity.preview.recording) recorder.activity.preview.toggleRecording();
        }
    }
}
