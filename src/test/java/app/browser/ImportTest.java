/*
 * Robolectric tests feed the clip CLIP into VhsCam by sharing it, through the picker or through
 * the browser. They then step the host clock until the import ends and check the file recorded by
 * ShadowTrackMuxer, the toasts and the Sview state. Each test registers CLIP's tracks with
 * ShadowMediaSource before it starts the host, and each ends through RecordingTest's teardown.
 */
package app.browser;

import static app.browser.RecordingTest.behind;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscamcorder.shadows.ShadowMediaSource;
import com.evlenex.vhscamcorder.shadows.ShadowTrackMuxer;
import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: a video reaches VhsCam and is re-encoded through the renderer. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    static final Uri CLIP = Uri.parse("content://media/external/video/media/7");

    /** A 1280x720 clip: 10 H.264 frames at 30 fps and, if {@code audio}, 13 AAC packets of 44.1 kHz stereo. */
    static void clip(String videoMime, boolean audio) {
        MediaFormat video = MediaFormat.createVideoFormat(videoMime, 1280, 720);
        // The duration matches the video track, since 10 frames 33,333 µs apart span 333,333 µs.
        video.setLong(MediaFormat.KEY_DURATION, 333_333);
        ShadowMediaSource.addTrack(CLIP, video, 10, 33_333, 100);
        if (audio) {
            // The 13 packets, 23,220 µs apart, span 301,860 µs, which is within the video's
            // length.
            ShadowMediaSource.addTrack(CLIP, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 13, 23_220, 200);
        }
    }

    /** Another app shares CLIP: the package manager picks the activity that takes it, which is launched. */
    static AppHost shared() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, CLIP);
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity takes a shared video", to);
        // This fails if the manifest sends shared videos to any activity other than VhsCam.
        assertEquals(VhsCam.class.getName(), to.activityInfo.name);
        // The resolved component is set on the intent, so exactly that activity is launched.
        return behind(send.setClassName(to.activityInfo.packageName, to.activityInfo.name), 500);
    }

    @After
    public void end() throws InterruptedException {
        new RecordingTest().end();
    }

    /** Lets the import run to its end; returns the file it wrote (null if none). */
    static ShadowTrackMuxer.Muxed untilDone(AppHost host) {
        Sview v = host.view();
        // The loop runs at most 100 steps of 100, so an import that never finishes stops it after
        // 10 seconds of host time instead of hanging.
        for (int i = 0; i < 100 && (v.recording || v.sourceUri != null); i++) {
            host.advance(100);
        }
        // A final 300 lets work still queued after the state clears run before the files are read.
        host.advance(300);
        // Only the first muxed file is returned.
        return ShadowTrackMuxer.files().isEmpty() ? null : ShadowTrackMuxer.files().values().iterator().next();
    }

    /** The picker (long press on b_play, 0x45) or the browser (b_play, 0x46) returns CLIP; the next resume imports it. */
    static Sview returned(boolean picker) {
        clip("video/avc", true);
        AppHost host = behind(null, 500);
        if (picker) {
            assertTrue(host.button("b_play").performLongClick());
        } else {
            RecordingTest.tap(host, "b_play");
        }
        // The request the button started is answered with the same intent, so the activity matches
        // the result to it.
        Intent asked = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        host.pause();
        // The result carries CLIP with read and persistable grants, as a document picker returns
        // it.
        shadowOf(host.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(CLIP)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        host.resume();
        // Resuming alone must put the returned URI in sourceUri before any time passes.
        assertEquals(CLIP, host.view().sourceUri);
        host.behindInstallCheck();
        ShadowTrackMuxer.Muxed mp4 = untilDone(host);
        assertEquals(10, mp4.times("video").size());
        return host.view();
    }

    @Test
    public void pickerUriIsImported() {
        // After the return from the picker, the import has finished and cleared sourceUri.
        assertNull(returned(true).sourceUri);
    }

    @Test
    public void browserResultIsImported() {
        assertNull(returned(false).sourceUri);
    }

    @Test
    public void sharedStreamIsImportedToAFileWithVideoAndAudio() {
        clip("video/avc", true);
        AppHost host = shared();
        Sview v = host.view();
        ShadowTrackMuxer.Muxed mp4 = untilDone(host);
        // 16:9 source, widescreen off: narrowed to 4:3 at its own height
        assertEquals(960, v.recordSize[0]);
        assertEquals(720, v.recordSize[1]);
        assertTrue(mp4.stopped);
        assertEquals(10, mp4.times("video").size());
        assertFalse(mp4.times("audio").isEmpty());
        assertNull(v.sourceUri);
        assertNull(v.importer);
        assertNotNull(v.cameraController);
        assertFalse(v.recording);
    }

    @Test
    public void fileWithoutVideoTrackReturnsToCamera() {
        // There is only an audio track, so the import finds no video.
        ShadowMediaSource.addTrack(CLIP, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 13, 23_220, 200);
        AppHost host = shared();
        Sview v = host.view();
        // A null result here means no file was written at all.
        assertNull(untilDone(host));
        assertEquals("No supported video tracks found.\nTry re-encoding the video.", ShadowToast.getTextOfLatestToast());
        assertNull(v.sourceUri);
        assertFalse(v.recording);
        assertNotNull(v.cameraController);
    }

    @Test
    public void decoderThatCannotBeMadeStopsTheImport() {
        clip("video/hevc", false);
        // The decoder fails when it is configured, so the codec cannot be set up for this clip.
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {}
            @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                throw new IllegalStateException("no decoder for " + f.getString(MediaFormat.KEY_MIME));
            }
        }));
        AppHost host = shared();
        Sview v = host.view();
        ShadowTrackMuxer.Muxed mp4 = untilDone(host);
        assertEquals("Your device can't decode this video.", ShadowToast.getTextOfLatestToast());
        assertFalse(v.recording);
        assertNull(v.sourceUri);
        // The test expects a muxed file to exist but to hold no video samples.
        assertTrue(mp4.times("video").isEmpty());
    }
}
