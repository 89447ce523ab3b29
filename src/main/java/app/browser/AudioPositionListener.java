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
		if (view.audioStartPending) {
			view.audioHandler.sendEmptyMessage(109);
			view.audioRunning = true; view.audioStartPending = false;
			view.renderTime = 0;
		} if (view.audioRunning) {
			view.audioBytesRead = record.read(view.audioBuffer, 0,
				2048);
			// Only a full 2048-byte read is processed. Short reads, negative error codes and reads
			// while paused are discarded.
			if (view.audioBytesRead >= 2048 && !view.audioPaused) {
				view.processAudio(view.audioSink, view.audioBuffer);
			}
		}
	}
}
