package com.evlenex.vhscamcorder;
import org.junit.Test; import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class NScratch {
  @Test public void behind() throws Exception {
    long t0=System.currentTimeMillis();
    AppHost host = AppHost.launch();
    System.out.println("launch ms "+(System.currentTimeMillis()-t0));
    host.behindInstallCheck();
    System.out.println("after behind:\n"+host.describe()+" camera="+host.view().cameraController);
    host.advance(3000);
    System.out.println("after 3s:\n"+host.describe());
    host.pause();
    System.out.println("paused; preview="+host.view());
    host.resume();
    System.out.println("resumed:\n"+host.describe()+" preview="+host.view());
    System.out.println("total ms "+(System.currentTimeMillis()-t0));
  }
}
