/*
 * Handler whose mode selects one of three message sets, each handled on the looper it was built
 * with. Mode 0 targets an Sview and manages audio: it starts capture, rebuilds or frees the
 * AudioRecord and the AAC encoder, and releases audioSem when a setup step is done. Mode 1 targets
 * a weak reference to a TextureMovieEncoder and drives the static VideoRecorder: draining frames,
 * writing audio, and on message 1 finalizing the MP4 and quitting the looper. Any other mode
 * targets a VideoImporter: it sets up the decoders and runs the transcode, stops decoding, or
 * tears decoding down and quits the decode thread.
 */
package app.browser;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import app.camera.TaskRunnable;

import com.evlenex.vhscommon.Sview;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class EncoderHandler extends Handler {
    /**
     * Fixed at construction: 0 for audio, 1 for the movie encoder, any other value for the video
     * importer.
     */
    public final int mode;
    /**
     * Its type must match mode. Each branch casts it without a check, so a mismatched pair throws
     * ClassCastException on the first message.
     */
    public Object target;

    /**
     * This form binds to the calling thread's looper and uses mode 1. The caller sets target
     * afterwards, as TextureMovieEncoder.run does with a WeakReference.
     */
    public EncoderHandler() {
        super();
        this.mode = 1;
    }

    public EncoderHandler(Object target, Looper looper, int mode) {
        super(looper);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (this.mode) {
            case 0: {
                switch (message.what) {
                    // Message 205 starts recording. It sets recording first; the mic path may
                    // clear it again.
                    case 205:
                        Sview sview = (Sview) this.target;
                        sview.recording = true;
                        // During an import the mic is not started here: the decoded audio is fed
                        // instead, and message 109 goes to the render handler.
                        if (sview.importer == null) {
                            sview.audioRecord.startRecording();
                            // Any state other than RECORDSTATE_RECORDING means the
                            // mic could not be taken.
                            if (((Sview) this.target).audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                Sview sview2 = (Sview) this.target;
                                sview2.mainHandler.post(new TaskRunnable(sview2, 2, "Cannot record audio!\nAnother app may be using the mic."));
                                sview2 = (Sview) this.target;
                                sview2.recording = false;
                                // After a failed mic start, recording is cleared and 203 is sent
                                // to encodeHandler before returning, so audioStartPending is never
                                // set for a mic that did not start.
                                sview2.encodeHandler.sendEmptyMessage(203);
                                return;
                            }
                            // The first periodic notification after this starts the mic reads.
                            sview.audioStartPending = true;
                            return;
                        }
                        sview.audioStarted = true;
                        sview.renderHandler.sendEmptyMessage(109);
                        return;
                    // Message 206 frees the current AudioRecord, calls Sview.startAudio, and then
                    // releases audioSem.
                    case 206:
                        if (((Sview) this.target).audioRecord != null) {
                            // stop() only on STATE_INITIALIZED, since stop() throws on an
                            // uninitialized AudioRecord. release() runs in both cases.
                            if (((Sview) this.target).audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                ((Sview) this.target).audioRecord.stop();
                            }
                            ((Sview) this.target).audioRecord.release();
                        }
                        // Cases 204, 206 and 207 all end by releasing audioSem, which the encode and
                        // render threads acquire once per such message.
                        Sview.startAudio((Sview) this.target);
                        ((Sview) this.target).audioSem.release();
                        return;
                    // Message 207 rebuilds the AAC encoder from the current channelCount and
                    // sampleRate. Any old codec is flushed, stopped and released first, so at most
                    // one encoder is held.
                    case 207:
                        Sview sview3 = (Sview) this.target;
                        int channelCount = sview3.channelCount;
                        final int sampleRate = sview3.sampleRate;
                        if (sview3.audioCodec != null) {
                            sview3.audioCodec.flush();
                            sview3.audioCodec.stop();
                            sview3.audioCodec.release();
                            sview3.audioCodec = null;
                        }
                        // With no channels or a zero sample rate, audioCodec stays null, yet
                        // audioSem is still released below, so the acquiring thread is not left
                        // blocked.
                        if (channelCount >= 1 && sampleRate != 0) {
                            try {
                                sview3.audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                            } catch (IOException e) {
                                Log.e("Sview", "Couldn't create audio encoder: " + e);
                                ((Sview) this.target).audioSem.release();
                                return;
                            }
                            // The format is AAC-LC at 128000 bit/s, and each queued input buffer
                            // may hold at most 16384 bytes.
                            int bitRate = 128000;
                            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
                            format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                            format.setInteger("bitrate", bitRate);
                            format.setInteger("max-input-size", 16384);
                            // There is no surface or crypto,
                            // because audio is fed through buffers.
                            sview3.audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            sview3.audioCodec.start();
                        }
                        ((Sview) this.target).audioSem.release();
                        return;
                    // Message 208 frees the AAC encoder and the AudioRecord and nulls both. Unlike
                    // 206 and 207, it releases no semaphore and starts nothing.
                    case 208:
                        if (((Sview) this.target).audioCodec != null) {
                            ((Sview) this.target).audioCodec.stop();
                            ((Sview) this.target).audioCodec.release();
                            ((Sview) this.target).audioCodec = null;
                        }
                        if (((Sview) this.target).audioRecord != null) {
                            // The position listener is removed before stop, so no further periodic
                            // notifications reach the old listener.
                            if (((Sview) this.target).audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                ((Sview) this.target).audioRecord.setRecordPositionUpdateListener(null);
                                ((Sview) this.target).audioRecord.stop();
                            }
                            ((Sview) this.target).audioRecord.release();
                            ((Sview) this.target).audioRecord = null;
                            return;
                        }
                        return;
                    // Message 204 first reads the sample rate through getSampleRate, then starts
                    // audio and releases audioSem the same way 206 does.
                    case 204:
                        Sview sview4 = (Sview) this.target;
                        sview4.sampleRate = Sview.getSampleRate(sview4);
                        Sview.startAudio((Sview) this.target);
                        ((Sview) this.target).audioSem.release();
                        return;
                    default:
                        return;
                }
            }
            case 1: {
                int what = message.what;
                // Here target is a WeakReference. Once the encoder object has been collected,
                // every message is dropped without work.
                TextureMovieEncoder textureMovieEncoder = (TextureMovieEncoder) ((WeakReference) this.target).get();
                if (textureMovieEncoder == null) {
                } else {
                    switch (what) {
                        // Message 1 finalizes the file. A last drain signals end of stream. The
                        // muxer is then stopped only if at least one video frame was written and a
                        // video track exists.
                        case 1:
                            VideoRecorder recorder = TextureMovieEncoder.encoder;
                            if (recorder != null) {
                                recorder.drainEncoder(true);
                                VideoRecorder videoRecorder = TextureMovieEncoder.encoder;
                                videoRecorder.muxerStarted = false;
                                // a recording without video frames is deleted instead of finalized
                                boolean discardOutput = false;
                                if (videoRecorder.muxer != null) {
                                    // For example, videoFrameCount 0 or videoTrack -1 skips stop
                                    // and release and marks the file for deletion.
                                    if (videoRecorder.videoFrameCount > 0L && videoRecorder.videoTrack > -1) {
                                        if (videoRecorder.audioSampleCount == 0L) {
                                            // write one blank sample so the audio track isn't empty
                                            ByteBuffer buf = ByteBuffer.allocateDirect(1024);
                                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                            // allocateDirect memory is zero-filled. This is 1024
                                            // bytes at time 0, flagged as a key frame.
                                            bufferInfo.set(0, 1024, 0L, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                            if (videoRecorder.audioTrack > -1) {
                                                videoRecorder.muxer.writeSampleData(videoRecorder.audioTrack, buf, bufferInfo);
                                            }
                                        }
                                        videoRecorder.muxer.stop();
                                        videoRecorder.muxer.release();
                                    } else {
                                        discardOutput = true;
                                    }
                                    // muxer is nulled in both cases, including when it was not
                                    // stopped.
                                    videoRecorder.muxer = null;
                                }
                                if (videoRecorder.videoEncoder != null) {
                                    videoRecorder.videoEncoder.flush();
                                    videoRecorder.videoEncoder.stop();
                                    videoRecorder.videoEncoder.release();
                                    videoRecorder.videoEncoder = null;
                                }
                                videoRecorder.videoFrameCount = 0L;
                                videoRecorder.audioSampleCount = 0L;
                                if (discardOutput) {
                                    videoRecorder.outputFile.delete();
                                }
                                // frameSignal is released only after the file has been finalized
                                // or deleted.
                                videoRecorder.frameSignal.release();
                            }
                            // Quitting ends Looper.loop in TextureMovieEncoder.run, which then
                            // clears running, ready and handler under the lock.
                            Looper.myLooper().quit();
                            return;
                        case 2:
                            // Message 2 is sent by frameAvailable for each camera frame while
                            // recording. It drains pending encoder output without ending the
                            // stream.
                            TextureMovieEncoder.encoder.drainEncoder(false);
                            return;
                        case 3:
                            // Message 3 writes audio through the shared static bufferInfo, with
                            // null as the buffer argument.
                            TextureMovieEncoder.encoder.writeAudioSample(null, TextureMovieEncoder.bufferInfo);
                            return;
                        default:
                            // Unknown codes throw on the encoder thread, so senders must use only
                            // 1, 2 or 3.
                            throw new RuntimeException(androidx.lifecycle.ValueMessage.of(what, "Unhandled msg what="));
                    }
                }
                return;
            }
            default: {
                switch (message.what) {
                    case 0:
                        ((VideoImporter) this.target).listener.signal();
                        return;
                    // Message 1 builds an output Surface over the importer's SurfaceTexture,
                    // creates and configures the video decoder from the track format, starts both
                    // decoders, seeks to the start, and runs transcode on this thread.
                    case 1: {
                        ((VideoImporter) this.target).outputSurface = new Surface(((VideoImporter) this.target).videoInfo.surfaceTexture);
                        VideoImporter importer = (VideoImporter) this.target;
                        MediaFormat trackFormat = importer.extractor.getTrackFormat(importer.videoTrack);
                        trackFormat.setInteger("max-input-size", 0);
                        try {
                            ((VideoImporter) this.target).videoDecoder = MediaCodec.createDecoderByType(trackFormat.getString("mime"));
                        } catch (IOException e) {
                            VideoImporter failedImporter = (VideoImporter) this.target;
                            // A creation or configure failure posts a toast and, if the view is
                            // not destroyed, action 11 to the main handler. The same action is
                            // posted after a finished transcode.
                            failedImporter.handler.post(new ToastRunnable(failedImporter, "Device doesn't support video format (must be H.264)", 2));
                            Sview sview5 = failedImporter.view;
                            if (!sview5.destroyed) {
                                sview5.mainHandler.post(new ViewActionRunnable(sview5, 11));
                            }
                            return;
                        }
                        try {
                            VideoImporter configImporter = (VideoImporter) this.target;
                            configImporter.videoDecoder.configure(trackFormat, configImporter.outputSurface, null, 0);
                        } catch (IllegalStateException e) {
                            VideoImporter failedImporter = (VideoImporter) this.target;
                            failedImporter.handler.post(new ToastRunnable(failedImporter, "Your device can't decode this video.", 2));
                            Sview sview5 = failedImporter.view;
                            if (!sview5.destroyed) {
                                sview5.mainHandler.post(new ViewActionRunnable(sview5, 11));
                            }
                            return;
                        }
                        ((VideoImporter) this.target).videoDecoder.start();
                        if (((VideoImporter) this.target).audioDecoder != null) {
                            ((VideoImporter) this.target).audioDecoder.start();
                        }
                        ((VideoImporter) this.target).extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        VideoImporter videoImporter = (VideoImporter) this.target;
                        // transcode runs synchronously, so this handler handles nothing else until
                        // it returns. Action 11 is posted only afterwards.
                        VideoImporter.transcode(videoImporter, videoImporter.extractor, videoImporter.videoTrack, videoImporter.audioTrack, videoImporter.videoDecoder, videoImporter.audioDecoder);
                        Sview sView = ((VideoImporter) this.target).view;
                        if (!sView.destroyed) {
                            sView.mainHandler.post(new ViewActionRunnable(sView, 11));
                        }
                        return;
                    }
                    // Message 2 stops both decoders without releasing them and frees the output
                    // surface under frameLock. It then releases frameSemaphore and clears
                    // cancelled, but leaves the decode thread running.
                    case 2: {
                        ((VideoImporter) this.target).progressHandler.removeMessages(1);
                        synchronized (((VideoImporter) this.target).frameLock) {
                            if (((VideoImporter) this.target).videoDecoder != null) {
                                ((VideoImporter) this.target).videoDecoder.stop();
                            }

                            if (((VideoImporter) this.target).audioDecoder != null) {
                                ((VideoImporter) this.target).audioDecoder.stop();
                            }

                            Surface surface = ((VideoImporter) this.target).outputSurface;
                            if (surface != null) {
                                surface.release();
                                ((VideoImporter) this.target).outputSurface = null;
                            }

                            ((VideoImporter) this.target).frameSemaphore.release();
                            ((VideoImporter) this.target).cancelled = false;
                        }
                        return;
                    }
                    // Message 3 releases the codecs and the surface under frameLock, then quits
                    // the decode thread with quitSafely. quitSafely still handles messages already
                    // due, but not later ones.
                    case 3: {
                        ((VideoImporter) this.target).progressHandler.removeMessages(1);
                        VideoImporter videoImporter;
                        synchronized (((VideoImporter) this.target).frameLock) {
                            ((VideoImporter) this.target).releaseCodecs();
                            Surface surface = ((VideoImporter) this.target).outputSurface;
                            if (surface != null) {
                                surface.release();
                                ((VideoImporter) this.target).outputSurface = null;
                            }
                            ((VideoImporter) this.target).frameSemaphore.release();
                            videoImporter = (VideoImporter) this.target;
                            videoImporter.cancelled = false;
                        }
                        videoImporter.decodeThread.quitSafely();
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }
}
