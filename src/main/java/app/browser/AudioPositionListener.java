/*
 * Handles an AudioRecord's periodic position updates by pulling captured audio into the view's
 * shared buffer and passing full chunks to the view's feedAudio; marker callbacks do nothing.
 */
package app.browser;

import android.media.AudioRecord;

import com.evlenex.vhscommon.Sview;

public final class AudioPositionListener implements AudioRecord.OnRecordPositionUpdateListener {
	public final Sview view;
	public AudioPositionListener (Sview view) {
		this.view = view;
	} @Override
	public final void onMarkerReached(AudioRecord record) {}
	@Override
	public final void onPeriodicNotification(AudioRecord record) {
		// The first notification after a start request sends message 109 to the render handler,
		// sets the started flags and zeroes baseTime, then reads in the same call.
		if (view.audioStartPending) {
			view.renderHandler.sendEmptyMessage(109);
			view.audioStarted = true; view.audioStartPending = false;
			view.baseTime = 0;
		} if (view.audioStarted) {
			int audioBytesRead = record.read(view.audioBuffer, 0,
				2048);
			// Short reads and paused state drop the chunk.
			if (audioBytesRead >= 2048 && !view.paused) {
				view.feedAudio(view.audioCodec, view.audioBuffer);
			}
		}
	}
}
