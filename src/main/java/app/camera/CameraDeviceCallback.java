package app.camera;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import java.util.Arrays;
import java.util.Objects;

/**
 * Drives the camera2 device lifecycle. Opening builds the repeating request and starts a capture
 * session, while disconnect or error closes the device and resets the selected camera index to -1.
 */
public final class CameraDeviceCallback extends CameraDevice.StateCallback {
    public final CameraController controller;

    public CameraDeviceCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onClosed(CameraDevice camera) {
        CameraController controller = this.controller;
        controller.cameraDevice = null;
        controller.stateLatch.signal();
        camera.getId();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        camera.getId();
        camera.close();
        // An index of -1 means no camera is selected. onOpened then builds no session, and
        // AutoFocusListener ignores focus callbacks while it stays negative.
        this.controller.currentCameraIndex = -1;
        this.controller.cameraDevice = null;
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        Log.e("Cam2Controller", "Error opening camera " + camera.getId());
        this.controller.currentCameraIndex = -1;
        // The device in error is closed; onClosed then clears it and releases an open that waits
        // for the session.
        camera.close();
    }

    @Override
    public void onOpened(CameraDevice cameraDevice) {
        CameraController controller = this.controller;
        controller.cameraDevice = cameraDevice;
        cameraDevice.getId();
        CameraInfo[] cameras = controller.cameras;
        SurfaceTexture camSurfaceTexture = controller.surfaceTexture;

        // Without a texture there is no preview target, so the device stays open and no session is
        // created.
        if (camSurfaceTexture == null) {
            Log.e("Cam2Controller", "createCameraCaptureSession: Can't use camera! camSurfaceTexture is null.");
            return;
        }

        // A negative index means the selection was reset before the open completed, so no request
        // or session is built.
        if (controller.currentCameraIndex >= 0) {
            try {
                // TEMPLATE_RECORD is the base for a video-recording request.
                controller.requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } catch (CameraAccessException e) {
                Log.e("Cam2Controller", "createCameraCaptureSession: Camera access exception: " + e);
                controller.stateLatch.signal();
                return;
            }
            
            // Configurações de captura
            controller.requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
            // Auto AF mode with an idle trigger, so this request starts no
            // focus scan by itself.
            controller.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            Objects.toString(cameras[controller.currentCameraIndex].fpsRanges[cameras[controller.currentCameraIndex].fpsIndex]);

            // A target index of -1 falls back to the default range and stores it as the target.
            // The saved preference therefore names an index into fpsRanges.
            if (cameras[controller.currentCameraIndex].targetFpsIndex >= 0) {
                controller.requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, 
                    cameras[controller.currentCameraIndex].fpsRanges[cameras[controller.currentCameraIndex].targetFpsIndex]);
            } else {
                controller.requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, 
                    cameras[controller.currentCameraIndex].fpsRanges[cameras[controller.currentCameraIndex].fpsIndex]);
                cameras[controller.currentCameraIndex].targetFpsIndex = cameras[controller.currentCameraIndex].fpsIndex;
            }

            // Salva a seleção de FPS nas preferências
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(controller.context).edit();
            // The index is saved as a string, and commit() writes synchronously on this callback's
            // thread.
            editor.putString("fps_selection", String.valueOf(cameras[controller.currentCameraIndex].targetFpsIndex));
            editor.commit();

            // Configura a superfície
            camSurfaceTexture.setDefaultBufferSize(cameras[controller.currentCameraIndex].previewSize.getWidth(), 
                cameras[controller.currentCameraIndex].previewSize.getHeight());

            cameras[controller.currentCameraIndex].previewSize.getWidth();
            cameras[controller.currentCameraIndex].previewSize.getHeight();

            // Cria a sessão de captura
            Surface surface = new Surface(camSurfaceTexture);
            // The same Surface must be a request target and in the session's output list, or
            // building the repeating request fails.
            controller.requestBuilder.addTarget(surface);
            
            try {
                // Session state goes to sessionCallback on callbackHandler. If creation throws,
                // no session exists and the waiting open is released.
                cameraDevice.createCaptureSession(Arrays.asList(surface), controller.sessionCallback, controller.callbackHandler);
            } catch (IllegalArgumentException e) {
                e.toString();
                controller.stateLatch.signal();
            } catch (CameraAccessException e2) {
                e2.toString();
                controller.stateLatch.signal();
            }
        }
    }
}
