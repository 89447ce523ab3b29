/*
 * Decodes an imported video through a MediaExtractor feeding a video decoder and an optional audio
 * decoder, pacing decoding to the consumer frame by frame. transcode alternates between queueing
 * the current extractor sample into the decoder that owns its track and draining output. Rendered
 * video frames wait on frameLock until frameReady is set, and decoded audio bytes go to the view's
 * feedAudio. Video sample times saved in pendingTimestamps are matched to output frames to set the
 * view's import timestamp. A normal or cancelled end sends message 2 to progressHandler, and a
 * decoder error returns without it.
 */
package app.browser;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import app.camera.SignalLatch;

import com.evlenex.vhscommon.Sview;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public final class VideoImporter {
	public EncoderHandler progressHandler;
	public Context context;
	public Handler handler;

	public HandlerThread decodeThread;
	/**
	 * Raw list of Long video sample times in the order they were queued. Only the ascending branch
	 * of the output loop removes an entry.
	 */
	public ArrayList pendingTimestamps;

	/**	MediaExtractor and MediaCodecs for decoding the imported video */
	public MediaExtractor extractor;
	public MediaCodec videoDecoder;
	public MediaCodec audioDecoder;
	public Surface outputSurface;
	public volatile Semaphore frameSemaphore;
	/**
	 * transcode waits on this lock until frameReady is true, then clears it. A setter that
	 * notifies wakes it at once; otherwise it rechecks every 500 ms.
	 */
	public Object frameLock;
	public boolean frameReady;

	/**
	 * Ends the transcode loop at its next check and breaks the frame wait.
	 */
	public boolean cancelled;

	public int videoTrack;
	public int audioTrack;

	public Sview view;
	public SignalLatch listener;
	public VideoInfo videoInfo;

	/**
	 * Each resource is released only if still set and then nulled, so a repeat call does nothing,
	 * and decoders that transcode already released and nulled are skipped.
	 */
	public final void releaseCodecs() {
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		if (videoDecoder != null) {
			videoDecoder.stop();
			videoDecoder.release();
			videoDecoder = null;
		}
		if (audioDecoder != null) {
			audioDecoder.stop();
			audioDecoder.release();
			audioDecoder = null;
		}
	}

	/**
	 * Prefix match, so "video/" finds the first video track of any codec; returns -1 when none
	 * matches.
	 */
	public static int findTrackByMime(MediaExtractor extractor, String mime)
	{
		int trackCount = extractor.getTrackCount();
		for (int i = 0; i < trackCount; i++)
		{
			if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mime))
				return i;
		}
		return -1;
	}

	/**
	 * Index 0 of codecs, inputDone and outputDone is video and index 1 is audio. videoDecoder must
	 * be non-null, since the video output path calls it directly.
	 */
	public static void transcode(VideoImporter importer, MediaExtractor extractor, int videoTrack,
		int audioTrack, MediaCodec videoDecoder, MediaCodec audioDecoder) {
		MediaCodec[] codecs = new MediaCodec[] { videoDecoder, audioDecoder };
		boolean[] inputDone = { false, false };
		boolean[] outputDone = { false, false };

		// With no audio decoder or a video height of 0, audio counts as finished from the start,
		// so the loop ends on video output alone.
		if (audioDecoder == null || importer.videoInfo.height == 0) {
			inputDone[1] = true;
			outputDone[1] = true;
		}

		// Set once the extractor has no more samples, so both decoders get drained
		boolean inputExhausted = false;
		// Long.MIN_VALUE means unset; the first output frame's chosen time becomes the base.
		long baseTimestampUs = Long.MIN_VALUE;

		int sourceTrackIndex; ByteBuffer audioSample;
		MediaCodec.BufferInfo bufferInfo;
		while ((!outputDone[0] || !outputDone[1]) && !importer.cancelled) {
			int bufferIndex;
			sourceTrackIndex = extractor.getSampleTrackIndex();
			// Taken when the sample belongs to neither track, including -1 at the end of the
			// stream, or when both inputs are done.
			if ((sourceTrackIndex != videoTrack && sourceTrackIndex != audioTrack) ||
				(inputDone[0] && inputDone[1])) {
				/* End of input: queue end of stream into every decoder still running */
				if (sourceTrackIndex == -1 && (!inputDone[0] || !inputDone[1]) && !extractor.advance()) {
					for (int trackType = 0; trackType < 2; trackType++) {
						MediaCodec decoder = codecs[trackType];
						if (decoder != null && !inputDone[trackType]) {
							bufferIndex = decoder.dequeueInputBuffer(10000);
							if (bufferIndex >= 0 && extractor.readSampleData(codecs
								[trackType].getInputBuffer(bufferIndex), 0) < 0) {
								codecs[trackType].queueInputBuffer(bufferIndex,
									0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								inputDone[trackType] = true;
							}
						}
					}
					// From here on, output is polled on every pass whatever the current track is.
					inputExhausted = true;
				}
			} else {
				/* Get the appropriate decoder to queue up a new sample */
				int trackType = (sourceTrackIndex == videoTrack) ? 0 : 1;
				MediaCodec decoder = codecs[trackType];
				// Samples for a track without a decoder are skipped.
				if (decoder == null) {
					extractor.advance();
					continue;
				}

				try {
					bufferIndex = decoder.dequeueInputBuffer(10000);
				} catch (IllegalStateException ise) {
					// A failing decoder is reset, released and nulled on the importer so
					// releaseCodecs skips it.
					decoder.reset();
					decoder.release();
					if (trackType == 0) importer.videoDecoder = null; else importer.audioDecoder = null;
					return;
				}
				if (bufferIndex >= 0) {
					int sampleSize = extractor.readSampleData(codecs
						[trackType].getInputBuffer(bufferIndex), 0);
					if (sampleSize < 0) {
						codecs[trackType].queueInputBuffer(bufferIndex,
							0, 0, 0L,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone[trackType] = true;
					} else {
						long timestamp = extractor.getSampleTime();
						codecs[trackType].queueInputBuffer(bufferIndex,
							0, sampleSize, timestamp, 0);
						extractor.advance();
						// Only video times are recorded, to pair with output frames later.
						if (trackType == 0)
							importer.pendingTimestamps.add(Long.valueOf(timestamp));
					}
				}
			}

			// Polled after a video sample or once input is exhausted. The audio branch is an else,
			// so each pass drains at most one decoder, video first.
			if ((sourceTrackIndex == videoTrack || inputExhausted) && !outputDone[0]) {
				bufferInfo = new MediaCodec.BufferInfo();
				try {
					bufferIndex = videoDecoder.dequeueOutputBuffer(bufferInfo, 10000);
				} catch (IllegalStateException ise) { // Video decoder fatal error
					importer.videoDecoder.reset();
					importer.videoDecoder.release();
					importer.videoDecoder = null;
					return;
				} if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					continue;
				} else  if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					videoDecoder.getOutputFormat();
					continue;
				} else if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					continue;
				} else if (bufferIndex < 0) {
					Log.e("VideoImport", "Unexpected result from decoder.dequeueOutputBuffer: " +
						bufferIndex); continue;
				}

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					outputDone[0] = true;
				}

				// Zero-size buffers, such as a bare end-of-stream buffer, are released without
				// rendering and without the frame wait.
				final boolean doRender = (bufferInfo.size != 0);
				/* Take the oldest queued sample time while the queue is ascending,
				 * otherwise fall back to the decoder's timestamp */
				long lastTimestampUs = -1;
				long timestampUs;
				// If the whole list is strictly ascending, its head is taken and removed, or 0 is
				// used when it is empty. For [0, 33366, 66733] that gives 0 and leaves two
				// entries. For [0, 66733, 33366], 33366 ≤ 66733 stops the scan and the decoder's
				// time is used with nothing removed.
				for (int i = 0;;) {
					if (i >= importer.pendingTimestamps.size())
					{
						if (importer.pendingTimestamps.size() > 0) {
							timestampUs = (Long) importer.pendingTimestamps.get(0);
							importer.pendingTimestamps.remove(0);
						} else {
							timestampUs = 0;
						}
						break;
					} else if ((Long)importer.pendingTimestamps.get(i) <= lastTimestampUs) {
						timestampUs = bufferInfo.presentationTimeUs; break;
					}
					lastTimestampUs = (Long)importer.pendingTimestamps.get(i);
					i++;
				}
				if (baseTimestampUs == Long.MIN_VALUE)
					baseTimestampUs = timestampUs;

				// The value runs from -durationUs toward 0. With a 10 s video, the frame 2 s after
				// the first gives 2000000 − 0 − 10000000 = −8000000.
				importer.view.setImportTimestamp(timestampUs - baseTimestampUs - importer.videoInfo.durationUs);

				// With true, the frame goes to the decoder's output surface, and the wait below
				// holds decoding until frameReady is set.
				videoDecoder.releaseOutputBuffer(bufferIndex, doRender);
				if (doRender) {
					/* Wait until the rendered frame is signalled or decoding is cancelled */
					synchronized (importer.frameLock) {
						while (!importer.frameReady && !importer.cancelled) {
							try {
								importer.frameLock.wait(500);
								if (!importer.frameReady && importer.cancelled) {
									Log.w("VideoImport",
										"Decoding stopped, so obviously we timed out waiting for a frame");
								}
							} catch (InterruptedException ie) {
								// An interrupt escapes transcode, so message 2 is not sent.
								throw new RuntimeException(ie);
							}
						}
						importer.frameReady = false;
					}
				}
			} else if ((sourceTrackIndex == audioTrack || inputExhausted) &&
				!outputDone[1]) {

				bufferInfo = new MediaCodec.BufferInfo();
				try {
					bufferIndex = audioDecoder.dequeueOutputBuffer(bufferInfo, 10000);
				} catch (IllegalStateException ise) { // Audio decoder fatal error
					importer.audioDecoder.reset();
					importer.audioDecoder.release();
					importer.audioDecoder = null;
					return;
				}
				// Status codes are ignored, and only real buffers are read and released.
				if (bufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER
					&& bufferIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
					&& bufferIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
					&& bufferIndex >= 0) {
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						outputDone[1] = true;
					}

					// The bytes between offset and offset+size are copied out and dropped unless
					// the view's audio has started. The buffer is released either way.
					if (bufferInfo.size > 0) {
						audioSample = audioDecoder.getOutputBuffer(bufferIndex);
						audioSample.position(bufferInfo.offset);
						audioSample.limit(bufferInfo.offset + bufferInfo.size);

						byte[] rawSample = new byte[bufferInfo.size];
						audioSample.get(rawSample);
						if (importer.view.audioStarted)
							importer.view.feedAudio(importer.view.audioCodec, rawSample);
					}

					audioDecoder.releaseOutputBuffer(bufferIndex,
						false);
				}
			}
		}

		/*	Notify that decoding is complete */
		importer.progressHandler.sendEmptyMessage(2);
	}
}
