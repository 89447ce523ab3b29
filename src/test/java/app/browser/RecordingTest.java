/*
 * Drives recording end to end under Robolectric. Each test launches the app through AppHost, gives
 * the output folder a chosen amount of free space and starts past the install check. It then taps
 * buttons and feeds fake camera frames and mic periods, while the shadow codec and muxer keep what
 * would be written. Every helper settles the loopers after its step, so assertions run with the
 * render, encode and audio threads idle. The static last host lets end() stop the app, join its
 * three worker threads and reset the shadows' static state, so nothing from one test carries into
 * the next.
 */
package app.browser;

import static org.junit.Assert.*;
import static com.evlenex.vhscamcorder.AppHost.touch;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscamcorder.R;
import com.evlenex.vhscamcorder.shadows.ShadowMediaSource;
import com.evlenex.vhscamcorder.shadows.ShadowSurfaceCodec;
import com.evlenex.vhscamcorder.shadows.ShadowTrackMuxer;
import com.evlenex.vhscommon.Sview;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 5: record, pause, stop, snapshot and storage full, behind the install check. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Set by behind() for end(); stays null in a test that never calls it, and end() then only
     * resets the shadows.
     */
    static AppHost last;

    /** Ends the app (its surface and threads go, as on leaving it), so nothing runs on into the next test. */
    @After
    public void end() throws InterruptedException {
        if (last != null) {
            Sview v = last.view();
            // The threads are read before pause() runs onPause and destroys the surface; each join
            // waits at most 10 s, so a thread that keeps running cannot hang the run.
            Thread[] threads = {v.renderThread, v.encodeThread, v.audioThread};
            last.pause();
            for (Thread t : threads) {
                t.join(10_000);
            }
            last = null;
        }
        // the stand-ins' resetters are not run for shadows named in robolectric.properties
        ShadowMediaSource.reset();
        ShadowTrackMuxer.reset();
        ShadowSurfaceCodec.reset();
    }

    /** Launches (intent or launcher), gives the output folder {@code freeMb} of space, goes behind the check. */
    static AppHost behind(Intent intent, int freeMb) {
        // Registers the fake AAC encoder and decoder and zeroes pcmChunks before launch, because
        // launch already takes the app through resume and starts its threads.
        AppHost.aacCodecs();
        AppHost host = intent == null ? AppHost.launch() : AppHost.launch(intent);
        last = host;
        // Decimal megabytes turned into StatFs blocks, e.g. 500 MB gives 500,000,000 / BLOCK_SIZE
        // blocks; total, free and available are registered as equal.
        int blocks = freeMb * 1000 * 1000 / ShadowStatFs.BLOCK_SIZE;
        // Registered on the view's own storage folder, so the app's space check sees this figure
        // rather than the 16 GB that launch gives the root.
        ShadowStatFs.registerStats(host.view().storageDir, blocks, blocks, blocks);
        host.behindInstallCheck();
        return host;
    }

    /**
     * A press and release at (5, 5) on the button, then a settle, so the work the click posts to
     * app threads is done before the caller asserts.
     */
    static void tap(AppHost host, String button) {
        touch(host.button(button), MotionEvent.ACTION_DOWN);
        touch(host.button(button), MotionEvent.ACTION_UP);
        host.settle();
    }

    /** The camera delivers {@code n} frames to the preview's SurfaceTexture. */
    static void frames(AppHost host, int n) {
        for (int i = 0; i < n; i++) {
            // The hidden static that SurfaceTexture uses for frame-available events, called with a
            // weak reference to the preview's texture so the app's listener runs as on a real
            // camera frame.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(host.view().surfaceTexture)));
            host.settle();
        }
    }

    /** The microphone reaches {@code n} notification periods (1024 frames each). */
    static void mic(AppHost host, int n) {
        for (int i = 0; i < n; i++) {
            // Fires AudioRecord's native event hook for the view's recorder; only the weak
            // reference names the recorder, and the remaining arguments are fixed.
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(host.view().audioRecord)),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            host.settle();
        }
    }

    /**
     * Returns the resource id the button's background was created from, so tests can tell the play
     * icon from the pause icon.
     */
    static int drawable(View b) {
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    @Test
    public void recordWritesVideoAndMicAudio() {
        AppHost host = behind(null, 500);
        Sview v = host.view();
        tap(host, "b_rec");
        assertTrue(v.recording);
        assertEquals(R.drawable.pause_256, drawable(host.button("b_play")));
        // Any folder, then VHS_, eight digits, underscore, eight digits and .MP4.
        assertTrue(v.outputName.matches(".*/VHS_\\d{8}_\\d{8}\\.MP4"));
        assertEquals(new File(host.activity.outputPath), new File(v.outputName).getParentFile());
        frames(host, 3);
        mic(host, 4);
        frames(host, 3);
        ShadowTrackMuxer.Muxed mp4 = ShadowTrackMuxer.file(v.outputName);
        assertEquals(List.of("video/avc", "audio/mp4a-latm"), mp4.trackMimes);
        // Three frames before and three after the mic periods give 6 video samples; the 4 periods
        // give 4 audio samples.
        assertEquals(6, mp4.times("video").size());
        assertEquals(4, mp4.times("audio").size());
        // the start's silent chunk and the four mic periods, each encoded once
        assertEquals(5, AppHost.pcmChunks.get());
    }

    @Test
    public void pauseWritesNothingAndClosesTheGap() throws Exception {
        AppHost host = behind(null, 500);
        Sview v = host.view();
        tap(host, "b_rec");
        frames(host, 3);
        mic(host, 2);
        ShadowTrackMuxer.Muxed mp4 = ShadowTrackMuxer.file(v.outputName);
        // A press alone pauses; the button is held until the release below.
        touch(host.button("b_play"), MotionEvent.ACTION_DOWN);
        host.settle();
        assertTrue(v.paused);
        int written = mp4.samples.size();
        frames(host, 3);
        mic(host, 2);
        // 600 ms of wall-clock time passes while paused, more than the 500 ms gap allowed below,
        // so the check fails unless the paused time is left out of the timestamps.
        Thread.sleep(600);
        frames(host, 2);
        assertEquals(written, mp4.samples.size());
        // A release and then a new press resume recording.
        touch(host.button("b_play"), MotionEvent.ACTION_UP);
        touch(host.button("b_play"), MotionEvent.ACTION_DOWN);
        host.settle();
        assertFalse(v.paused);
        frames(host, 3);
        mic(host, 2);
        List<Long> video = mp4.times("video");
        assertEquals(6, video.size());
        assertEquals(4, mp4.times("audio").size());
        for (int i = 1; i < video.size(); i++) {
            // Presentation times are in microseconds, so consecutive video samples must be under
            // 0.5 s apart even though 600 ms went by while paused.
            assertTrue("gap at " + i + ": " + video, video.get(i) - video.get(i - 1) < 500_000);
        }
    }

    @Test
    public void stopFinishesScansAndRebuilds() {
        AppHost host = behind(null, 500);
        Sview v = host.view();
        tap(host, "b_rec");
        frames(host, 4);
        mic(host, 3);
        // Taken before the stop tap, because stopping puts new recorder and codec objects in these
        // fields.
        String file = v.outputName;
        AudioRecord mic = v.audioRecord;
        MediaCodec aac = v.audioCodec;
        tap(host, "b_rec");
        assertFalse(v.recording);
        assertTrue(ShadowTrackMuxer.file(file).stopped);
        assertTrue(new File(file).length() > 0);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(new File(file)).equals(i.getData())));
        assertNotSame(mic, v.audioRecord);
        assertNotSame(aac, v.audioCodec);
        assertEquals(R.drawable.play_256, drawable(host.button("b_play")));
        assertTrue(host.button("b_rec").isEnabled());
        assertTrue(host.button("b_play").isEnabled());
    }

    @Test
    public void snapshotSavesJpegThroughMediaStore() {
        AppHost host = behind(null, 500);
        ShadowContentResolver resolver = shadowOf(host.activity.getContentResolver());
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Registers one buffer for row ids 1 to 19, so whatever id the insert gets, the image
        // written to it lands in jpeg.
        for (int id = 1; id < 20; id++) {
            resolver.registerOutputStream(Uri.withAppendedPath(images, "" + id), jpeg);
        }
        // a phone set to Arabic (Egypt) writes other digits; the name keeps 0-9 as the clips' names do
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            // A long click on the record button takes the snapshot.
            assertTrue(host.button("b_rec").performLongClick());
            host.settle();
        } finally {
            // Restored in finally so the Arabic locale cannot leak into later tests even if the
            // click throws.
            Locale.setDefault(before);
        }
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("VHS_[0-9]{8}_[0-9]{8}"));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(jpeg.size() > 0);
        // The update's uri, stripped of its trailing row id, must be the images collection, i.e.
        // the same row that was inserted.
        assertEquals(images, Uri.parse(resolver.getUpdateStatements().get(0).getUri().toString().replaceAll("/\\d+$", "")));
        // IS_PENDING set back to 0 by the update, which makes the image visible.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void storageFullShowsDialogAndRecordsNothing() {
        // 50 MB free, where the other tests record with 500 MB.
        AppHost host = behind(null, 50);
        Sview v = host.view();
        tap(host, "b_rec");
        assertFalse(v.recording);
        assertNull(v.movieEncoder);
        assertNull(ShadowTrackMuxer.file(v.outputName));
        // The install-check dialog stays up, so the newest dialog is the one the tap put up.
        assertEquals("Storage full", shadowOf((android.app.AlertDialog) AppHost.dialogs().get(AppHost.dialogs().size() - 1)).getTitle());
    }
}
