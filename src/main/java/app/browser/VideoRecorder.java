package app.browser;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.camera.OutputBuffer;
import app.camera.SnapshotList;

import com.evlenex.vhscommon.VhsCam;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Writes an MP4 from two sources: video drawn into inputSurface and pulled from the AVC encoder by
 * drainEncoder, and audio that arrives already encoded through writeAudioSample. Long.MIN_VALUE in
 * startTimeUs and baseTimeUs means "not set yet".
 */
public final class VideoRecorder
{
	public MediaFormat audioFormat;
	public MediaMuxer muxer;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final Surface inputSurface;
	public final MediaCodec audioEncoder;
	public final SnapshotList pendingAudio;
	public final VhsCam activity;
	public MediaCodec videoEncoder;
	public final Object muxerLock;
	public double audioFrameUs;
	public final File outputFile;
	public long startTimeUs = Long.MIN_VALUE;
	public long videoFrameCount;
	public long audioSampleCount;
	public volatile Semaphore frameSignal = new Semaphore(0);
	public int videoTrack;
	public int audioTrack;
	public boolean noAudio;
	public boolean muxerStarted;
	public boolean bufferAudio = false;
	public double audioPtsUs = 0;
	public long baseTimeUs = Long.MIN_VALUE;

	public VideoRecorder(int width, int height, int bitrate, boolean bufferAudio, File outputFile, MediaCodec audioEncoder) throws IOException
	{
		pendingAudio = new SnapshotList();
		pendingAudio.items = new ArrayList<>(32);
		activity = VhsCam.instance;

		//Create output video format
		MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

		//Initialize member variables
		this.outputFile = outputFile;
		videoFrameCount = 0;
		audioSampleCount = 0;
		this.bufferAudio = bufferAudio;
		muxerLock = new Object();

		videoFormat.setInteger(
				MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		// Asks for a key frame every 2 seconds at the 30 fps hint.
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
		videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		try {
			videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (IllegalStateException e) {
			throw new RuntimeException("Couldn't configure video decoder");
		}
		inputSurface = videoEncoder.createInputSurface();
		videoEncoder.start();

		this.audioEncoder = audioEncoder;
		noAudio = true;

		if (audioEncoder != null) {
			audioFormat = audioEncoder.getOutputFormat();
			// A format with no channels is not treated as audio, so noAudio stays true and no
			// audio track is ever added.
			if (audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 0) {
				int audioFrameSizeSamples = 1024; // Number of samples per audio packet
				// Audio timestamps are counted up rather than taken from the input. For example,
				// 1024 samples at 44100 Hz is 1024 / 44100 * 1e6 ≈ 23219.95 us per packet. It is
				// kept as a double so the fraction adds up in audioPtsUs without drift.
				audioFrameUs = ((double) audioFrameSizeSamples / audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)  * 1000000);
				noAudio = false;
			}
		}

		muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		videoTrack = -1;
		audioTrack = -1;
		muxerStarted = false;
	}

	/**
	 * Moves every ready video packet into the muxer. Without endOfStream it returns at the first
	 * INFO_TRY_AGAIN_LATER. With it, it polls until the END_OF_STREAM buffer arrives. On a codec
	 * error it releases the encoder, deletes the output file, posts a toast and releases frameSignal
	 * so a waiting thread is not left blocked. The encoder is then null, so later calls return at once.
	 */
	public final void drainEncoder(boolean endOfStream)
	{
		if (videoEncoder == null) return;

		if (endOfStream) {
			try {
				videoEncoder.signalEndOfInputStream();
			} catch (IllegalStateException e) {
				videoEncoder.reset();
				videoEncoder.release();
				videoEncoder = null;
				outputFile.delete();
				mainHandler.post(new RecordErrorToast(this, 0));
				frameSignal.release();
				return;
			}
		}

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		while (true) {
			int outputStatus;
			try {
				outputStatus = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000);
			} catch (IllegalStateException e) {
				videoEncoder.reset();
				videoEncoder.release();
				videoEncoder = null;
				outputFile.delete();
				mainHandler.post(new RecordErrorToast(this, 1));
				frameSignal.release();
				return;
			}

			if (outputStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				//No output available yet
				if (!endOfStream) {
					break;
				}
			} else if (outputStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat newFormat = videoEncoder.getOutputFormat();

				//Tell the muxer we've started and how many streams we have
				videoTrack = muxer.addTrack(newFormat);
				if (audioEncoder != null && !noAudio) {
					audioTrack = muxer.addTrack(audioFormat);
				}
				if (!muxerStarted) {
					muxer.start();
					muxerStarted = true;
				}
			} else if (outputStatus < 0) {
				//Ignore other status values
				continue;
			} else {
				ByteBuffer encoderOutputBuffer = videoEncoder.getOutputBuffer(outputStatus);
				if (encoderOutputBuffer == null) {
					throw new RuntimeException("encoderOutputBuffer " + outputStatus + " was null");
				}

				//Ignore codec config buffer
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					bufferInfo.size = 0;
				}

				if (bufferInfo.size != 0) {
					if (!muxerStarted) {
						throw new RuntimeException("muxer hasn't started");
					}

					//Find start time for accurate tracking of presentation timestamps
					if (baseTimeUs == Long.MIN_VALUE) {
						baseTimeUs = bufferInfo.presentationTimeUs;
					}

					//Retrieve buffered audio samples if we need them
					if (videoFrameCount == 0) {
						while (true)
						{
							ArrayList pendingList = pendingAudio.items;
							OutputBuffer pendingSample;
							if (!pendingList.isEmpty()) {
								pendingSample = (OutputBuffer) pendingList.get(0);
								pendingList.remove(0);
							} else {
								pendingSample = null;
							}
							if (pendingSample == null) break;

							if (pendingSample.bufferInfo.presentationTimeUs < baseTimeUs) continue;

							pendingSample.bufferInfo.presentationTimeUs = (long) audioPtsUs;

							synchronized (muxerLock) {
								muxer.writeSampleData(audioTrack, pendingSample.buffer, pendingSample.bufferInfo);
							}

							audioPtsUs += audioFrameUs;
						}
					}

					bufferInfo.presentationTimeUs -= baseTimeUs;

					//Process the sample we just got
					encoderOutputBuffer.position(bufferInfo.offset);
					encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
					muxer.writeSampleData(videoTrack, encoderOutputBuffer, bufferInfo);

					//Update frame count
					videoFrameCount++;
				}
				videoEncoder.releaseOutputBuffer(outputStatus, false);

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
	}

	/**
	 * Releases frameSignal once on every return path, so the producer can move on even when the
	 * sample is dropped or queued. The sample's own timestamp is replaced. For example, the third
	 * written packet at 44100 Hz gets (long)(2 * 23219.95) = 46439.
	 */
	public final void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo)
	{
		if (muxer == null || audioEncoder == null || noAudio) {
			frameSignal.release(); //Prevent stalls
			return;
		}

		// With bufferAudio, audio that arrives before the first video frame is copied and queued.
		// Without it, that audio is dropped until a video frame has been written.
		if (bufferAudio) {
			if (baseTimeUs == Long.MIN_VALUE) {
				buffer.position(bufferInfo.offset);
				buffer.limit(bufferInfo.offset + bufferInfo.size);

				//Copy the buffer so that the caller can safely reuse it
				ArrayList pendingList = pendingAudio.items;
				OutputBuffer pendingSample = new OutputBuffer();
				pendingSample.bufferInfo = bufferInfo;
				buffer.position(bufferInfo.offset);
				buffer.limit(bufferInfo.offset + bufferInfo.size);
				int position = buffer.position();
				int length = buffer.limit() - buffer.position();
				ByteBuffer copy;
				// The copy matches the source in being direct or heap-backed.
				if (buffer.isDirect()) {
					copy = ByteBuffer.allocateDirect(length);
				} else {
					copy = ByteBuffer.allocate(length);
				}
				copy.clear();
				copy.put(buffer);
				copy.flip();
				buffer.position(position);
				buffer.limit(position + length);
				pendingSample.buffer = copy;
				bufferInfo.offset = 0;

				//Push buffer to list
				pendingList.add(pendingSample);

				//Prevent stalls
				frameSignal.release();
				return;
			}
		} else if (videoFrameCount == 0) {
			//Prevent stalls
			frameSignal.release();
			return;
		}

		//Set canonical presentation timebase
		bufferInfo.presentationTimeUs = (long) audioPtsUs;
        if (startTimeUs == Long.MIN_VALUE){
            startTimeUs = bufferInfo.presentationTimeUs;
        }

		//Process the sample we just got
		buffer.position(bufferInfo.offset);
		buffer.limit(bufferInfo.offset + bufferInfo.size);
		muxer.writeSampleData(audioTrack, buffer, bufferInfo);
		audioPtsUs += audioFrameUs;

		//Update sample count
		audioSampleCount++;

		//Let the acquiring thread know it can move on
		frameSignal.release();
	}
}
