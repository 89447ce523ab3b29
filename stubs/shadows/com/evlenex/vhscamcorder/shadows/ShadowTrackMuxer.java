// Stands in for the device's MP4 muxer (android.media.MediaMuxer) under Robolectric: as Robolectric's ShadowMediaMuxer (the sample bytes go to the file), plus a record per file of its tracks and samples.
package com.evlenex.vhscamcorder.shadows;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowMediaMuxer writes the raw sample bytes to the file, with no MP4 structure,
 * so what a device's MP4 would hold (its tracks and their samples) is kept here per output path:
 * {@link #file(String)}.
 */
@Implements(MediaMuxer.class)
public class ShadowTrackMuxer extends ShadowMediaMuxer {
    /** What was muxed into one file. */
    public static final class Muxed {
        public final List<String> trackMimes = Collections.synchronizedList(new ArrayList<>());
        /** Per sample: track index and presentation time (us). */
        public final List<long[]> samples = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean stopped;

        /** Samples written to the first track whose MIME starts with {@code prefix}. */
        public List<Long> times(String prefix) {
            List<Long> out = new ArrayList<>();
            synchronized (trackMimes) {
                int track = -1;
                for (int i = 0; i < trackMimes.size(); i++) {
                    if (trackMimes.get(i).startsWith(prefix)) {
                        track = i;
                        break;
                    }
                }
                synchronized (samples) {
                    for (long[] s : samples) {
                        if (s[0] == track) {
                            out.add(s[1]);
                        }
                    }
                }
            }
            return out;
        }
    }

    private static final Map<String, Muxed> files = new ConcurrentHashMap<>();
    private static final Map<Long, Muxed> byNative = new ConcurrentHashMap<>();

    @RealObject private MediaMuxer muxer;

    /** Every file muxed since the last reset, by path. */
    public static Map<String, Muxed> files() {
        return files;
    }

    /** The record of the file at {@code path}, or null if no muxer wrote it. */
    public static Muxed file(String path) {
        return files.get(path);
    }

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        Muxed m = new Muxed();
        files.put(path, m);
        byNative.put(ReflectionHelpers.<Long>getField(muxer, "mNativeObject"), m);
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        for (int i = 0; i < keys.length; i++) {
            if (MediaFormat.KEY_MIME.equals(keys[i])) {
                byNative.get(nativeObject).trackMimes.add((String) values[i]);
            }
        }
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
            int offset, int size, long presentationTimeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size,
                presentationTimeUs, flags);
        byNative.get(nativeObject).samples.add(new long[] {trackIndex, presentationTimeUs});
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        byNative.get(nativeObject).stopped = true;
    }

    @Resetter
    public static void reset() {
        files.clear();
        byNative.clear();
    }
}
