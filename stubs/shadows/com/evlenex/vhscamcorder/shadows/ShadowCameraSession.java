// Stands in for a camera capture session (android.hardware.camera2.impl.CameraCaptureSessionImpl) under Robolectric: as Robolectric's ShadowCameraCaptureSessionImpl, and the session reports itself active once a repeating request runs, keeps the single captures sent to it and aborts captures, as a device's does.
package com.evlenex.vhscamcorder.shadows;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The first repeating request on a session makes it active: its state callback's onActive is
 * posted to the given handler, or to the calling thread's looper when the handler is null.
 * Single captures are kept in the order sent. abortCaptures drops the captures in flight; here a
 * capture completes when sent, so none are. Registered for all tests in
 * src/test/resources/robolectric.properties.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    @RealObject private CameraCaptureSessionImpl session;
    private boolean active;
    private final List<CaptureRequest> captures = new CopyOnWriteArrayList<>();

    /** The single captures sent to this session, oldest first. */
    public List<CaptureRequest> captures() {
        return captures;
    }

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        captures.add(request);
        return super.capture(request, callback, handler);
    }

    @Implementation
    protected void abortCaptures() {
        // nothing is in flight: each capture completed when it was sent
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
        int id = super.setRepeatingRequest(request, callback, handler);
        if (!active) {
            active = true;
            CameraCaptureSession.StateCallback state =
                    ReflectionHelpers.getField(session, "mStateCallback");
            Looper looper = handler != null ? handler.getLooper()
                    : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            if (state != null) {
                new Handler(looper).post(() -> state.onActive(session));
            }
        }
        return id;
    }
}
