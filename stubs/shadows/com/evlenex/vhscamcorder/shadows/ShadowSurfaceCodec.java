// Stands in for the device's MediaCodec surface paths (android.media.MediaCodec) under Robolectric: as Robolectric's ShadowMediaCodec, plus an encoder input Surface, end of input stream, rendering a decoded frame to its SurfaceTexture and the output format known once started.
package com.evlenex.vhscamcorder.shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's ShadowMediaCodec moves bytes from queued input buffers to output buffers. A device
 * codec also does, and this adds what it does beyond that:
 * <ul>
 *   <li>createInputSurface gives a Surface; each frame presented to it (eglPresentationTimeANDROID,
 *       see {@link ShadowEglPresentation}) becomes one encoded output buffer with that time
 *       (the first a key frame), and signalEndOfInputStream ends the output with an EOS buffer;
 *   <li>a decoder configured with an output Surface made from a SurfaceTexture tells that texture
 *       of a new frame when an output buffer is released with render=true;
 *   <li>getOutputFormat answers the configured format after start, before the first output.
 * </ul>
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    /** Size in bytes of one encoded frame from an input Surface. */
    public static final int FRAME_BYTES = 64;
    private static volatile ShadowSurfaceCodec presenting;

    private Surface outputSurface;
    private boolean inputSurface;
    private boolean keyFrameSent;
    private boolean endPending;

    @Implementation
    protected Surface createInputSurface() {
        inputSurface = true;
        presenting = this;
        return new Surface(new SurfaceTexture(false));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        endPending = !emit(0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM, false);
        if (presenting == this) {
            presenting = null;
        }
    }

    /** A frame with presentation time {@code ns} was drawn into the live encoder input Surface. */
    static void presentFrame(long ns) {
        ShadowSurfaceCodec codec = presenting;
        if (codec != null && codec.inputSurface) {
            codec.emit(FRAME_BYTES, ns / 1000L, codec.keyFrameSent ? 0 : MediaCodec.BUFFER_FLAG_KEY_FRAME, true);
            codec.keyFrameSent = true;
        }
    }

    /** Queues one output buffer; a frame waits (up to 1 s) for a free buffer, as the producer does. */
    private boolean emit(int size, long ptsUs, int flags, boolean wait) {
        BlockingQueue<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
        BlockingQueue<Integer> ready = ReflectionHelpers.getField(this, "outputBuffersPendingDequeue");
        ByteBuffer[] out = ReflectionHelpers.getField(this, "outputBuffers");
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        Integer index;
        try {
            index = wait ? free.poll(1, java.util.concurrent.TimeUnit.SECONDS) : free.poll();
        } catch (InterruptedException e) {
            index = null;
        }
        if (index == null) {
            return false;
        }
        out[index].clear();
        out[index].put(new byte[size]);
        out[index].flip();
        infos[index].set(0, size, ptsUs, flags);
        ready.add(index);
        return true;
    }

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        outputSurface = surface;
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (endPending) {
            endPending = !emit(0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM, false);
        }
        if (render && outputSurface != null) {
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
            if (texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }

    @Override
    @Implementation
    protected MediaFormat getOutputFormat() {
        MediaFormat pending = ReflectionHelpers.getField(this, "pendingOutputFormat");
        MediaFormat current = ReflectionHelpers.getField(this, "outputFormat");
        return current == null && pending != null ? pending : super.getOutputFormat();
    }

    @Resetter
    public static void reset() {
        presenting = null;
        ShadowMediaCodec.clearCodecs();
    }
}
