package com.evlenex.vhscamcorder;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test; its name keeps it out of the normal test run):
 * {@code mvn -q test -Dtest=StartApp}. Starts VhsCam as Android would (see {@link AppHost}),
 * saves a PNG of the window to the build directory (start.png) and prints what the screen shows.
 * It runs in native graphics mode so the views really draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch();
        File png = host.savePng(new File(System.getProperty("app.buildDir", "target"), "start.png"));
        System.out.println("Window saved to " + png.getAbsolutePath());
        System.out.print(host.describe());
    }
}
