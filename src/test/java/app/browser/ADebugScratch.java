package app.browser;

import static app.browser.ImportTest.*;
import static app.browser.RecordingTest.behind;

import android.content.Intent;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscamcorder.shadows.ShadowTrackMuxer;
import com.evlenex.vhscommon.Sview;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ADebugScratch {
    static void st(String w, Sview v) {
        System.out.println("DBG " + w + " src=" + v.sourceUri + " imp=" + v.importer + " rec=" + v.recording + " size=" + v.recordSize[0] + " enc=" + v.movieEncoder + " cam=" + v.cameraController + " out=" + v.outputName + " toasts=" + ShadowToast.shownToastCount() + " vi=" + (v.importer == null ? null : v.importer.videoInfo));
    }

    @Test
    public void dbg() {
        ShadowLog.stream = System.out;
        clip("video/avc", true);
        AppHost host = behind(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, CLIP), 500);
        Sview v = host.view();
        st("behind", v);
        for (int i = 0; i < 30; i++) { host.advance(100); st("t" + i, v); ShadowTrackMuxer.Muxed m = ShadowTrackMuxer.file(v.outputName); if (m != null) System.out.println("DBG mux " + m.trackMimes + " " + m.times("video") + " " + m.times("audio")); }
    }
}
