package app.browser;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.net.Uri;
import app.camera.CameraController;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscamcorder.shadows.ShadowMediaSource;
import com.evlenex.vhscamcorder.shadows.ShadowTrackMuxer;
import com.evlenex.vhscommon.Sview;
import java.io.File;
import java.lang.ref.WeakReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Thread device;

    @After
    public void stop() {
        if (device != null) device.interrupt();
    }

    AppHost behind(Intent intent) {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> { out.put(new byte[in.remaining() / 8]); in.position(in.limit()); }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> { out.put(new byte[2048]); in.position(in.limit()); }));
        AppHost host = intent == null ? AppHost.launch() : AppHost.launch(intent);
        ShadowStatFs.registerStats(host.view().storageDir, 100000, 100000, 100000);
        device = new Thread(() -> {
            try {
                Object last = null;
                while (true) {
                    Sview v = host.view();
                    CameraController c = v == null ? null : v.cameraController;
                    Object s = c == null ? null : c.captureSession;
                    if (s != null && s != last) {
                        last = s;
                        c.callbackHandler.post(() -> c.sessionCallback.onActive(c.captureSession));
                    }
                    Thread.sleep(20);
                }
            } catch (InterruptedException done) {
            }
        });
        device.setDaemon(true);
        device.start();
        host.behindInstallCheck();
        return host;
    }

    @Test
    public void explore() {
        AppHost host = behind(null);
        Sview v = host.view();
        System.out.println(host.describe());
        System.out.println("storage " + v.storageDir + " out " + v.outputName + " cam " + v.cameraController);
        host.button("b_rec").performClick();
        host.settle();
        System.out.println("recording " + v.recording + " enc " + v.movieEncoder + " rs " + v.renderSurface);
        for (int i = 0; i < 5; i++) { frame(host); }
        for (int i = 0; i < 5; i++) { mic(host); }
        for (int i = 0; i < 5; i++) { frame(host); }
        String out = v.outputName;
        host.button("b_rec").performClick();
        host.settle();
        ShadowTrackMuxer.Muxed m = ShadowTrackMuxer.file(out);
        System.out.println("file " + out + " exists " + new File(out).exists() + " muxed " + (m == null ? null : m.trackMimes + " v=" + m.times("video") + " a=" + m.times("audio") + " stopped " + m.stopped));
        System.out.println(host.describe());
        host.button("b_rec").performLongClick();
        host.settle();
        System.out.println("after snapshot: " + org.robolectric.Shadows.shadowOf(host.activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void exploreImport() {
        Uri uri = Uri.parse("content://test/clip.mp4");
        MediaFormat vf = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        vf.setLong("durationUs", 300000);
        ShadowMediaSource.addTrack(uri, vf, 10, 33333, 100);
        MediaFormat af = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaSource.addTrack(uri, af, 13, 23220, 200);
        AppHost host = behind(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        Sview v = host.view();
        System.out.println("import src " + v.sourceUri + " imp " + v.importer + " rec " + v.recording);
        for (int i = 0; i < 100 && (v.recording || v.sourceUri != null); i++) host.advance(100);
        System.out.println("import done src " + v.sourceUri + " imp " + v.importer + " rec " + v.recording + " toast " + ShadowToast.getTextOfLatestToast());
        System.out.println(host.describe());
    }

    static void frame(AppHost host) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(host.view().surfaceTexture)));
        host.settle();
    }

    static void mic(AppHost host) {
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(host.view().audioRecord)),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        host.settle();
    }
}
