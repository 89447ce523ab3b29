package com.evlenex.vhscommon;

import static org.junit.Assert.*;

import com.evlenex.vhscamcorder.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewControlsTest {
    @Test
    public void previewSetup() {
        AppHost host = AppHost.launch();
        System.out.println(host.describe());
        host.behindInstallCheck();
        System.out.println(host.describe());
        Sview v = host.view();
        System.out.println("cam=" + v.cameraController + " idx=" + (v.cameraController == null ? -9 : v.cameraController.currentCameraIndex));
    }
}
