package app.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import com.evlenex.vhscamcorder.AppHost;
import com.evlenex.vhscommon.Sview;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitlerProbeTest {
    @Test public void probe() {
        AppHost host = AppHost.launch();
        host.behindInstallCheck();
        Sview v = host.view();
        System.out.println("PROBE view " + v.getWidth() + "x" + v.getHeight() + " preview " + v.previewSize + " viewSize " + v.viewSize
            + " parent " + v.getParent().getClass() + " ov " + v.editOverlay + " title '" + v.editOverlay.title + "' phase " + v.editOverlay.phase
            + " s3 " + Sview.rxGetSettingState(3) + " content " + host.activity.getWindow().findViewById(android.R.id.content).getHeight());
        System.out.println(host.describe());
    }
}
