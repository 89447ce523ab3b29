package app.camera;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A simple class to carry a ByteBuffer and a BufferInfo instance
 */
public final class OutputBuffer {
    /**
     * Pairs a ByteBuffer with the MediaCodec BufferInfo describing it; both start null.
     */
    public ByteBuffer buffer;
    public MediaCodec.BufferInfo bufferInfo;
}
