// Stands in for the device's EGL window surfaces (android.opengl.EGL14) under Robolectric: as Robolectric's ShadowEGL14, plus a distinct surface per window and eglQuerySurface answering its size.
package com.evlenex.vhscamcorder.shadows;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's ShadowEGL14 gives every window surface the same handle and leaves eglQuerySurface
 * unanswered (0x0). Here each window surface is its own, and its width and height are those set
 * for its window object (a SurfaceHolder, Surface or SurfaceTexture) with {@link #setWindowSize}
 * before the surface is made, as the device's window would give them. Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
@Implements(EGL14.class)
public class ShadowEglWindow extends ShadowEGL14 {
    private static final Map<Object, int[]> windowSizes = new WeakHashMap<>();
    private static final Map<EGLSurface, int[]> surfaceSizes = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong(1000);

    /** The size the device gives the window of {@code window} (what eglQuerySurface reports). */
    public static void setWindowSize(Object window, int width, int height) {
        synchronized (windowSizes) {
            windowSizes.put(window, new int[] {width, height});
        }
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(
            EGLDisplay dpy, EGLConfig config, Object win, int[] attribList, int offset) {
        EGLSurface surface = ReflectionHelpers.callConstructor(
                EGLSurface.class, ClassParameter.from(long.class, handles.incrementAndGet()));
        int[] size;
        synchronized (windowSizes) {
            size = windowSizes.get(win);
        }
        surfaceSizes.put(surface, size != null ? size.clone() : new int[2]);
        return surface;
    }

    @Implementation
    protected static boolean eglQuerySurface(
            EGLDisplay dpy, EGLSurface surface, int attribute, int[] value, int offset) {
        int[] size = surface == null ? null : surfaceSizes.get(surface);
        if (size == null) {
            return false;
        }
        if (attribute == EGL14.EGL_WIDTH) {
            value[offset] = size[0];
        } else if (attribute == EGL14.EGL_HEIGHT) {
            value[offset] = size[1];
        } else {
            return false;
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        if (surface != null) {
            surfaceSizes.remove(surface);
        }
        return true;
    }

    @Resetter
    public static void reset() {
        surfaceSizes.clear();
        synchronized (windowSizes) {
            windowSizes.clear();
        }
    }
}
