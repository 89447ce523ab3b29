// Stands in for the device's media file reader (android.media.MediaExtractor) under Robolectric: the tracks a test registers for a Uri, read interleaved by sample time with several tracks selected at once (Robolectric's ShadowMediaExtractor allows only one and has no sample times).
package com.evlenex.vhscamcorder.shadows;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * A registered file ({@link #addTrack}) holds tracks of equal-sized samples at a fixed interval.
 * Reading goes, as a device's extractor does, from the selected track whose next sample is earliest;
 * a Uri with nothing registered fails to open with IOException, as a file no extractor can read.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaSource {
    private static final class Track {
        MediaFormat format;
        int count;
        long intervalUs;
        int sampleBytes;
    }

    private static final Map<String, List<Track>> sources = new ConcurrentHashMap<>();

    private List<Track> tracks = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private int[] next = new int[0];

    /** Adds a track of {@code count} samples of {@code sampleBytes} bytes, one per {@code intervalUs}. */
    public static void addTrack(Uri uri, MediaFormat format, int count, long intervalUs, int sampleBytes) {
        Track t = new Track();
        t.format = format;
        t.count = count;
        t.intervalUs = intervalUs;
        t.sampleBytes = sampleBytes;
        sources.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(t);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        List<Track> found = sources.get(uri.toString());
        if (found == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
        tracks = found;
        selected = new boolean[found.size()];
        next = new int[found.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int i = 0; i < tracks.size(); i++) {
            next[i] = (int) Math.min(tracks.get(i).count, timeUs / tracks.get(i).intervalUs);
        }
    }

    private int current() {
        int best = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (selected[i] && next[i] < tracks.get(i).count
                    && (best < 0 || next[i] * tracks.get(i).intervalUs < next[best] * tracks.get(best).intervalUs)) {
                best = i;
            }
        }
        return best;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current();
    }

    @Implementation
    protected long getSampleTime() {
        int t = current();
        return t < 0 ? -1 : next[t] * tracks.get(t).intervalUs;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = current();
        if (t < 0) {
            return -1;
        }
        int n = Math.min(tracks.get(t).sampleBytes, buffer.capacity() - offset);
        buffer.position(offset);
        buffer.put(new byte[n]);
        buffer.flip();
        return n;
    }

    @Implementation
    protected boolean advance() {
        int t = current();
        if (t < 0) {
            return false;
        }
        next[t]++;
        return current() >= 0;
    }

    @Implementation
    protected void release() {
    }

    @Resetter
    public static void reset() {
        sources.clear();
    }
}
