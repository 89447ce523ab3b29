/*
 * Sends one WindowInsets to the content root: a left cutout of 80, plus system bars of 24 on top
 * and 48 on the right. It then checks the root padding and the preview size set in response.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import com.evlenex.vhscamcorder.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The root's insets listener (VhsCam.onCreate → TransportUploader kind 0) pads the root and fits the preview. */
@RunWith(RobolectricTestRunner.class)
public class WindowInsetsTest {

    @Test
    public void cutoutAndSystemBarsPadTheRootAndNarrowThePreview() {
        AppHost host = AppHost.launch();
        VhsCam cam = host.activity;
        View root = cam.findViewById(android.R.id.content);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(80, 0, 0, 0))
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 48, 0))
                .build());
        // Left, top, bottom from the cutout; right = bars + cutout.
        assertEquals(80, root.getPaddingLeft());
        // Top stays 0 although the bars report 24, so the bars' top inset never reaches the
        // padding.
        assertEquals(0, root.getPaddingTop());
        assertEquals(48, root.getPaddingRight());
        assertEquals(0, root.getPaddingBottom());
        // Width shrinks by 128 = 80 left padding + 48 right padding; height keeps the full
        // viewport height because top and bottom padding are 0.
        assertEquals(cam.viewportSize[0] - 128, cam.preview.getLayoutParams().width);
        assertEquals(cam.viewportSize[1], cam.preview.getLayoutParams().height);
    }
}
