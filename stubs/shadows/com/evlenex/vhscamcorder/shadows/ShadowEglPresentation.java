// Stands in for the device's EGL presentation time extension (android.opengl.EGLExt) under Robolectric: a frame timed for a codec's input Surface reaches that encoder (ShadowSurfaceCodec).
package com.evlenex.vhscamcorder.shadows;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * eglPresentationTimeANDROID sets the time of the frame the next swap sends to the window; on an
 * encoder's input Surface (the only window the app times) that frame becomes one encoded output of
 * the live encoder. The frame is handed over here rather than at the swap, which EGL14's stand-in
 * (ShadowEglWindow) answers.
 */
@Implements(EGLExt.class)
public class ShadowEglPresentation {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long ns) {
        ShadowSurfaceCodec.presentFrame(ns);
        return true;
    }
}
