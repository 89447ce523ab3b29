/*
 * Discovers the device's cameras at construction and then opens, switches, focuses and stops their
 * preview. Each camera is driven through camera2 unless its hardware level is LEGACY, in which
 * case the old android.hardware.Camera API is used. The constructor fills a two-slot CameraInfo
 * array: slot 0 gets the first back camera and slot 1 the first front one, each with a chosen
 * preview size and fps ranges. openCamera sets currentCameraIndex, and stopPreview, switchCamera,
 * triggerAutoFocus and the capability getters read it to pick the slot and the API path. On
 * camera2, openCamera, stopPreview and switchCamera block on stateLatch while device and session
 * callbacks arrive on callbackThread.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import java.io.IOException;
import java.util.List;

public final class CameraController {

    public static final String TAG = "Cam2Controller";

    /**
     * The "= 0" initializer applies only to fpsIndex. cameraCount is the length of the camera ID
     * list, not the number of filled slots. currentCameraIndex is -1 while no camera has been
     * chosen, otherwise 0 or 1.
     */
    public int cameraCount, currentCameraIndex, fpsIndex = 0;
    // Exposure compensation in effect when the session became active
    public int defaultExposure;
    /**
     * triggerAutoFocus uses this builder both for the one-shot focus trigger and for the repeating
     * preview request, so it must describe the preview stream.
     */
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession captureSession;
    public CameraManager cameraManager;
    public boolean hasFrontCamera;
    /**
     * stopPreview refreshes this from the session just before closing it.
     */
    public CameraDevice cameraDevice;
    /**
     * Slot 0 holds the back camera and slot 1 the front one. When the device reports a single
     * camera and it is front-facing, the constructor moves it to slot 0 and sets slot 1 to null.
     */
    public CameraInfo[] cameras;
    public final Activity context;
    /**
     * Set only by the legacy path of openCamera and cleared by stopPreview. The camera2 paths of
     * triggerAutoFocus and switchCamera do nothing while it is false.
     */
    public boolean previewRunning;

    /**
     * Availability, device and session callbacks are delivered on this thread's looper.
     * stopPreview quits it, which is why switchCamera closes a camera2 device itself instead of
     * calling stopPreview.
     */
    public final HandlerThread callbackThread;
    public final Handler callbackHandler;
    public SurfaceTexture surfaceTexture;
    /**
     * Non-null only while a legacy camera is open, from openCamera until stopPreview releases it.
     */
    public Camera preAndroid5cam;
    // Signal latch
    public SignalLatch stateLatch = null;
    /**
     * Each callback object receives this controller so it can update the fields above from the
     * callback thread.
     */
    public final CameraDeviceCallback deviceCallback = new CameraDeviceCallback(this);
    public final CameraSessionCallback sessionCallback = new CameraSessionCallback(this);
    public final EmptyCaptureCallback captureCallback = new EmptyCaptureCallback();
    public final AutoFocusListener autoFocusCallback = new AutoFocusListener(this);
    public final CameraAvailabilityCallback availabilityCallback = new CameraAvailabilityCallback(this);

    // Names of the supported hardware levels, indexed by level
    public static final String[] hardwareLevelNames = {"INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED", "INFO_SUPPORTED_HARDWARE_LEVEL_FULL", "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY", "INFO_SUPPORTED_HARDWARE_LEVEL_3", "INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL"};

    /**
     * A legacy camera is stopped and released, but currentCameraIndex is kept, so switchCamera can
     * still read which slot was active. A camera2 session is closed and waited on; then no camera
     * is marked current, callbackThread is quit and the availability callback is removed.
     */
    public final void stopPreview() {
        // Cleared before any early return, so the flag is false even when there is no session to
        // close.
        previewRunning = false;
        // -1 means openCamera has never picked a slot.
        if (0 <= currentCameraIndex) {
            if (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == cameras[currentCameraIndex].hardwareLevel) {
                if (preAndroid5cam != null) {
                    preAndroid5cam.stopPreview();
                    preAndroid5cam.release();
                    preAndroid5cam = null;
                }
            } else {
                // Without a session this returns early, leaving callbackThread running and the
                // availability callback registered.
                if (captureSession == null) {
                    return;
                }

                // Closing the session and then waiting on stateLatch blocks the caller until the
                // latch is released, before the callback thread is stopped.
                cameraDevice = captureSession.getDevice();
                android.os.Process.myTid();
                captureSession.close();
                stateLatch.await();
                // Reset only after the wait, so the index still names the closing camera while
                // callbacks run.
                currentCameraIndex = -1;
                captureSession = null;
                // After this the looper behind callbackHandler is gone, so callbacks posted to it
                // no longer run, and the camera service lets go of this controller.
                callbackThread.quit();
                cameraManager.unregisterAvailabilityCallback(availabilityCallback);
            }
        }
    }

    /**
     * Sets every field to an empty state, then returns early if the surface or the camera service
     * is missing. That leaves cameraCount at 0 and both slots as blank CameraInfo objects, and
     * openCamera then returns false because cameraManager is null. Otherwise it enumerates the
     * camera IDs and fills the slots, possibly moves a lone front camera to slot 0, and writes a
     * summary to preferences.
     */
    public CameraController(Activity ctx, SurfaceTexture surfTexture) {
        CameraManager camManager;

        hasFrontCamera = false;
        context = ctx;
        previewRunning = false;
        stateLatch = new SignalLatch();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Exactly two slots are allocated, whatever the number of cameras.
        cameras = new CameraInfo[2];
        cameras[0] = new CameraInfo();
        cameras[1] = new CameraInfo();

        // Create a Thread that will run in background for the camera state callbacks.
        callbackThread = new HandlerThread("stateCallbacksThread");
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());

        camManager = null;
        cameraManager = null;
        requestBuilder = null;
        captureSession = null;
        cameraCount = 0;
        currentCameraIndex = -1;
        hasFrontCamera = false;
        cameraDevice = null;
        preAndroid5cam = null;

        // Returns before the camera service is fetched, so cameraManager stays null.
        if (surfTexture == null) {
            Log.e(TAG, "Couldn't look for a camera. No rendering surface.");
            return;
        }
        surfaceTexture = surfTexture;

        camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraManager = camManager;

        if (camManager == null) {
            return;
        }

        // Register for Cameras availability updates
        camManager.registerAvailabilityCallback(availabilityCallback, callbackHandler);
        String[] cameraIds = null;
        try {
            cameraIds = camManager.getCameraIdList();
            // Counts every ID. With two back cameras and one front camera, cameraCount is 3 but
            // only two slots get filled.
            cameraCount = cameraIds.length;
        } catch (CameraAccessException e) {
            Log.e(TAG, "detectCameras: Camera access exception: " + e);
        }

        // If getCameraIdList threw, cameraIds stays null and both the scan and the debug_info
        // write are skipped.
        if (null != cameraIds && 1 <= cameraCount) {
            CameraCharacteristics pcc;
            for (int ii = 0; ii < cameraCount; ++ii) {
                if (null != cameraIds[ii]) {
                    pcc = null;
                    try {
                        pcc = camManager.getCameraCharacteristics(cameraIds[ii]);
                    } catch (CameraAccessException ex) {
                        Log.e(TAG, "Camera access exception: " + ex);
                        // Skips only this ID; the loop goes on with the next one.
                        continue;
                    }

                    // Lenses that are neither back nor front, such as external ones, fall through
                    // both branches and are ignored.
                    if (pcc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        // Use Camera Zero
                        if (cameras[0].characteristics == null && cameras[0].cameraId == null) {
                            cameras[0].characteristics = pcc;
                            cameras[0].cameraId = cameraIds[ii];
                            cameras[0].hardwareLevel = pcc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                            if (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == cameras[0].hardwareLevel) {
                                Camera legacyCamera = null;
                                try {
                                    // Legacy camera IDs are parsed as integers for Camera.open. If
                                    // the open fails, the whole constructor returns, skipping the
                                    // remaining IDs, the slot move and the debug_info write.
                                    legacyCamera = Camera.open(Integer.parseInt(cameras[0].cameraId));
                                } catch (RuntimeException ex) {
                                    Log.e(TAG, "Camera error: " + ex);
                                }

                                if (legacyCamera == null) {
                                    return;
                                }
                                Camera.Parameters params = legacyCamera.getParameters();
                                // focusModes carries the supported focus modes in first and the
                                // supported flash modes in second; both are raw lists.
                                cameras[0].focusModes.first = params.getSupportedFocusModes();
                                cameras[0].focusModes.second = params.getSupportedFlashModes();
                                if (null != cameras[0].focusModes.second) {
                                    if (((List) cameras[0].focusModes.second).contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                        // hasFlash means torch flash is available, and supportsFlash
                                        // reports it.
                                        cameras[0].hasFlash = true;
                                    }
                                    if (((List) cameras[0].focusModes.second).contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    }
                                }

                                // exposureRange stores the exposure compensation range, and
                                // exposureSupported is set when its upper bound is non-zero, e.g. -12..12 gives true.
                                cameras[0].exposureRange = new Range<Integer>(params.getMinExposureCompensation(), params.getMaxExposureCompensation());
                                if (0 != cameras[0].exposureRange.getUpper()) {
                                    cameras[0].exposureSupported = true;
                                }

                                // Released here so openCamera can open the same camera later.
                                legacyCamera.release();
                            } else {
                                int[] exCR;
                                // On camera2, flash support is inferred from the auto-exposure
                                // modes rather than from a flash-mode list.
                                exCR = cameras[0].characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                                for (int iii : exCR) {
                                    // The auto-flash and always-flash AE modes:
                                    // either one marks the camera as having a flash.
                                    if (CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH == iii || CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH == iii) {
                                        cameras[0].hasFlash = true;
                                        break;
                                    }
                                }
                                cameras[0].exposureRange = cameras[0].characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                                if (0 != cameras[0].exposureRange.getUpper()) {
                                    cameras[0].exposureSupported = true;
                                }
                            }


                            // The stream map is stored before choosePreviewSize, which reads it on
                            // the camera2 path.
                            cameras[0].streamMap = cameras[0].characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            Size sz = choosePreviewSize(cameras[0]);
                            cameras[0].previewSize = sz;
                            // aspectRatio stores width divided by height, e.g. 1920x1080 gives about
                            // 1.78.
                            cameras[0].aspectRatio = (float) sz.getWidth() / (float) sz.getHeight();


                            // sensorOrientation stores the sensor orientation in degrees, which
                            // getSensorOrientation returns.
                            cameras[0].sensorOrientation = pcc.get(CameraCharacteristics.SENSOR_ORIENTATION);

                            // Fills fpsRanges and fpsIndex for this slot.
                            queryFpsRanges(cameras[0]);
                            if (null == cameras[0].characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)) {
                                Log.w(TAG, "Couldn't query NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES");
                            }
                        }
                    } else if (pcc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        // Set for every front-facing ID, including ones after the first that do
                        // not fill slot 1.
                        this.hasFrontCamera = true;

                        // Use Camera One
                        if (cameras[1].characteristics == null && cameras[1].cameraId == null) {
                            cameras[1].characteristics = pcc;
                            cameras[1].cameraId = cameraIds[ii];
                            cameras[1].hardwareLevel = pcc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                            if (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == cameras[1].hardwareLevel) {
                                Camera legacyCamera = null;
                                try {
                                    legacyCamera = Camera.open(Integer.parseInt(cameras[1].cameraId));
                                } catch (RuntimeException ex) {
                                    Log.e(TAG, "Camera error: " + ex);
                                }

                                if (legacyCamera == null) {
                                    return;
                                }
                                Camera.Parameters params = legacyCamera.getParameters();
                                cameras[1].focusModes.first = params.getSupportedFocusModes();
                                cameras[1].focusModes.second = params.getSupportedFlashModes();
                                if (null != cameras[1].focusModes.second) {
                                    if (((List) cameras[1].focusModes.second).contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                        cameras[1].hasFlash = true;
                                    }
                                    if (((List) cameras[1].focusModes.second).contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    }
                                }

                                cameras[1].exposureRange = new Range<Integer>(params.getMinExposureCompensation(), params.getMaxExposureCompensation());
                                if (0 != cameras[1].exposureRange.getUpper()) {
                                    cameras[1].exposureSupported = true;
                                }
                                legacyCamera.release();
                            } else {
                                int[] exCR;
                                exCR = cameras[1].characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                                for (int iii : exCR) {
                                    if (CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH == iii || CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH == iii) {
                                        cameras[1].hasFlash = true;
                                        break;
                                    }
                                }
                                cameras[1].exposureRange = cameras[1].characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                                if (0 != cameras[1].exposureRange.getUpper()) {
                                    cameras[1].exposureSupported = true;
                                }
                            }

                            cameras[1].streamMap = cameras[1].characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            Size sz = choosePreviewSize(cameras[1]);
                            cameras[1].previewSize = sz;
                            cameras[1].aspectRatio = (float) sz.getWidth() / (float) sz.getHeight();

                            cameras[1].sensorOrientation = pcc.get(CameraCharacteristics.SENSOR_ORIENTATION);

                            queryFpsRanges(cameras[1]);
                            if (null == cameras[1].characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)) {
                                Log.w(TAG, "Couldn't query NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES");
                            }
                        }
                    }
                }
            }

            // With a single front-only camera, slot 0 has no ID, so the front camera is moved into
            // slot 0 and index 0 always names a real camera. Slot 1 then becomes null, which
            // openCamera checks. A single back camera leaves slot 1 as a blank CameraInfo.
            if (1 == cameraCount && null != cameras[1].cameraId) {
                cameras[0] = cameras[1];
                cameras[1] = null;
            }


            // With two cameras this stores text such as "Cams: 2\nCam 0 hwl: 1\nCam 1 hwl: 0\n"
            // under "debug_info". commit writes synchronously on the calling thread.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String camInfo = "Not available";
            if (0 < cameraCount) {
                camInfo = "Cams: " + cameraCount + "\n";
                camInfo += "Cam 0 hwl: " + cameras[0].hardwareLevel + "\n";
                if (1 < cameraCount) {
                    camInfo += "Cam 1 hwl: " + cameras[1].hardwareLevel + "\n";
                }
            }
            edit.putString("debug_info", camInfo);
            edit.commit();
        }
    }

    // Largest preview size of at most 1088 lines with an aspect ratio between 1.3 and 1.8
    private Size choosePreviewSize(CameraInfo cam) {
        // On camera2, candidates come from the SurfaceTexture output sizes. A candidate replaces
        // the current choice only when it is strictly taller, so among equal heights the first one
        // listed wins. If nothing qualifies, (-1,-1) is returned.
        StreamConfigurationMap map = cam.streamMap;
        // The sentinel height of -1 lets the first valid candidate win.
        Size size = new Size(-1, -1);
        int id = Integer.parseInt(cam.cameraId);
        // The legacy path briefly opens the camera to read its preview sizes. Among valid sizes it
        // prefers the greater height and then the greater width. If none is valid, it returns the
        // camera's current preview size.
        if (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == cam.hardwareLevel) {
            // Legacy devices report their preview sizes through the old camera API
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
            Camera.Size previewSize = params.getPreviewSize();
            camera.release();
            if (null != supportedSizes) {
                for (Camera.Size candidate : supportedSizes) {
                    // For example, 1920x1080 passes this height limit while 2560x1440 is skipped.
                    if (candidate.height > 1088) {
                        continue;
                    }
                    double ratio = (float) candidate.width / candidate.height;
                    // The bounds are inclusive: 4:3 (about 1.33) and 16:9 (about 1.78) pass, but
                    // 2:1 fails.
                    if (!(ratio < 1.3) && !(ratio > 1.8) && (candidate.height > size.getHeight()
                            || candidate.height == size.getHeight() && candidate.width > size.getWidth())) {
                        size = new Size(candidate.width, candidate.height);
                        previewSize = candidate;
                    }
                }
            }
            return new Size(previewSize.width, previewSize.height);
        }
        for (Size candidate : map.getOutputSizes(SurfaceTexture.class)) {
            if (candidate.getHeight() > size.getHeight() && candidate.getHeight() <= 1088) {
                double ratio = (float) candidate.getWidth() / candidate.getHeight();
                if (!(ratio < 1.3) && !(ratio > 1.8)) {
                    size = candidate;
                }
            }
        }
        return size;
    }

    private void queryFpsRanges(CameraInfo cam) {
        Range<Integer>[] available = cam.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        cam.fpsIndex = 0;
        int fixedCount = 0;
        // A range whose lower and upper bounds are equal is a fixed rate.
        for (Range<Integer> range : available) {
            if (range.getLower().intValue() == range.getUpper().intValue()) {
                fixedCount++;
            }
        }
        Range<Integer>[] selected;
        // For example, the ranges [15,30], [24,30] and [7,60] have no fixed rate and yield
        // [24,30]. If no upper bound falls near 30, best stays (-1,-1).
        if (0 == fixedCount) {
            // No fixed rates: keep a single range, chosen by its upper and lower bounds
            Range<Integer> best = new Range<>(-1, -1);
            for (Range<Integer> range : available) {
                int upper = range.getUpper();
                boolean higherLower = range.getLower().intValue() > best.getLower().intValue();
                boolean take;
                // Some devices report rates scaled by 10, 100 or 1000. In every scale only an
                // upper bound near 30 fps is kept (e.g. 28000..32000), and only if its lower bound
                // beats the best so far.
                if (upper > 10000) {
                    take = upper > 28000 && upper < 32000 && higherLower;
                } else if (upper > 1000) {
                    take = upper > 2800 && upper < 3200 && higherLower;
                } else if (upper > 100) {
                    take = upper > 280 && upper < 320 && higherLower;
                } else {
                    take = upper > 28 && upper < 32 && higherLower;
                }
                if (take) {
                    best = range;
                }
            }
            // A one-element array, so fpsIndex stays 0.
            selected = new Range[]{best};
        } else {
            // Only fixed ranges are kept, in reported order. For example, [15,30], [30,30] and
            // [60,60] give [[30,30],[60,60]] with fpsIndex 1.
            selected = new Range[fixedCount];
            int idx = 0;
            for (Range<Integer> range : available) {
                if (range.getLower().intValue() == range.getUpper().intValue()) {
                    int upper = range.getUpper();
                    // The last fixed 60 or 30 fps range (in any unit scale) becomes the default
                    if (upper == 60 || upper == 600 || upper == 6000 || upper == 60000
                            || upper == 30 || upper == 300 || upper == 3000 || upper == 30000) {
                        cam.fpsIndex = idx;
                    }
                    selected[idx] = range;
                    idx++;
                }
            }
        }
        // openCamera checks a requested index against this array's length.
        cam.fpsRanges = selected;
    }

    /**
     * On a legacy camera this cancels any running focus and sets FOCUS_MODE_AUTO if it is listed,
     * then starts autoFocus with autoFocusCallback. If auto is not listed, nothing further
     * happens. On camera2 it sends a single capture carrying AF_TRIGGER_START and then reinstalls
     * the repeating request. Because the handler is null, capture callbacks run on the calling
     * thread's looper.
     */
    public final void triggerAutoFocus() {
        CameraCaptureSession.CaptureCallback cb = captureCallback;
        // Set off autofocus
        if (0 <= currentCameraIndex && CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == cameras[currentCameraIndex].hardwareLevel) {
            if (null != preAndroid5cam && null != cameras[currentCameraIndex].focusModes.first) {
                preAndroid5cam.cancelAutoFocus();

                try {
                    Camera.Parameters params = preAndroid5cam.getParameters();
                    if (null != params) {
                        String focusMode = null;
                        if (((List) cameras[currentCameraIndex].focusModes.first).contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                        }
                        if (null != focusMode) {
                            params.setFocusMode(focusMode);
                            preAndroid5cam.setParameters(params);
                            preAndroid5cam.autoFocus(autoFocusCallback);
                        }
                    }
                } catch (RuntimeException ex) {
                    ex.toString();
                    // pass for now
                    return;
                }
            }
        } else if (0 <= currentCameraIndex && null != requestBuilder && null != captureSession && previewRunning) {
            try {
                // Tell the camera to lock focus.
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                captureSession.capture(requestBuilder.build(), cb, null);

                // When we set those params, revert to the preview request builder
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), cb, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An index at or past cameraCount is clamped to the last index, so with one camera, idx 1
     * reads slot 0. Passing -1 reaches the fallback: it reads the open camera's slot, or slot 0
     * when none is open. For example, idx -1 with the front camera open returns
     * cameras[1].aspectRatio.
     */
    public final float getAspectRatio(int idx) {
        int cam = 0;
        if (idx < cameraCount) {
            cam = idx;
        } else {
            cam = cameraCount - 1;
        }

        if (-1 != cam) {
            return cameras[cam].aspectRatio;
        }
        if (0 > currentCameraIndex) {
            return cameras[0].aspectRatio;
        }
        return cameras[currentCameraIndex].aspectRatio;
    }

    /**
     * Same slot selection as getAspectRatio, returning the size chosen by choosePreviewSize.
     */
    public final Size getPreviewSize(int idx) {
        int cam = 0;
        if (idx < cameraCount) {
            cam = idx;
        } else {
            cam = cameraCount - 1;
        }

        if (-1 != cam) {
            return cameras[cam].previewSize;
        }
        if (0 > currentCameraIndex) {
            return cameras[0].previewSize;
        }
        return cameras[currentCameraIndex].previewSize;
    }

    /**
     * Same slot selection as getAspectRatio, returning the sensor orientation in degrees.
     */
    public final int getSensorOrientation(int idx) {
        int cam = 0;
        if (idx < cameraCount) {
            cam = idx;
        } else {
            cam = cameraCount - 1;
        }

        if (-1 != cam) {
            return cameras[cam].sensorOrientation;
        }
        if (0 > currentCameraIndex) {
            return cameras[0].sensorOrientation;
        }
        return cameras[currentCameraIndex].sensorOrientation;
    }

    /**
     * Reads the exposureSupported flag that the constructor derived from the exposure compensation
     * range.
     */
    public final boolean supportsExposureCompensation() {
        // Falls back to slot 0 so capabilities can be queried before any camera is opened.
        int cam = currentCameraIndex;
        if (-1 == cam) {
            cam = 0;
        }
        return cameras[cam].exposureSupported;
    }

    /**
     * Same fallback as supportsExposureCompensation: slot 0 is used before any camera is opened.
     */
    public final boolean supportsFlash() {
        int cam = currentCameraIndex;
        if (-1 == cam) {
            cam = 0;
        }
        return cameras[cam].hasFlash;
    }

    /**
     * Any index of 1 or more picks slot 1; anything else picks slot 0. For example, 2 maps to 1
     * and -1 maps to 0. currentCameraIndex is set before the slot is checked, so it stays set even
     * when this returns false. On camera2, access and permission errors are only logged and the
     * method still returns true, so callers cannot tell such a failure from success by the return
     * value.
     */
    public final boolean openCamera(int index, int fpsInd) {
        String selectedCameraId = null;

        if (null == cameraManager) {
            return false;
        }

        currentCameraIndex = 1 <= index ? 1 : 0;

        // Slot 1 is null after a lone front camera was moved to slot 0.
        if (null == cameras[currentCameraIndex]) {
            return false;
        }

        if (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == cameras[currentCameraIndex].hardwareLevel) {
            int legacyId = Integer.parseInt(cameras[currentCameraIndex].cameraId);
            try {
                preAndroid5cam = Camera.open(legacyId);
            } catch (RuntimeException ex) {
                return false;
            }
            Size sSize = cameras[currentCameraIndex].previewSize;

            int[] fps = {0, 0};

            Camera.Parameters params = preAndroid5cam.getParameters();
            params.setRecordingHint(true); // Set up faster startup
            params.setPreviewSize(sSize.getWidth(), sSize.getHeight());
            List<int[]> itr = params.getSupportedPreviewFpsRange();
            if (null != itr) {
                // Compares only the first and last entries and takes whichever has the larger
                // maximum. For example, [[15000,15000],[30000,30000]] selects 30000..30000, in the
                // old API's units of frames per second times 1000.
                if ((itr.get(itr.size() - 1)[1] > (itr.get(0)[1]))) {
                    fps[0] = itr.get(itr.size() - 1)[0];
                    fps[1] = itr.get(itr.size() - 1)[1];
                } else {
                    fps[0] = itr.get(0)[0];
                    fps[1] = itr.get(0)[1];
                }
                params.setPreviewFpsRange(fps[0], fps[1]);
            }
            try {
                preAndroid5cam.setParameters(params);
            } catch (RuntimeException ex) {
                return false;
            }

            try {
                preAndroid5cam.setPreviewTexture(surfaceTexture);
            } catch (IOException ex) {
                ex.toString();
            }

            preAndroid5cam.startPreview();

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Stores -1 rather than an index into fpsRanges, since the legacy path picks its rate
            // from the old API.
            edit.putString("fps_selection", String.valueOf(-1));
            edit.apply();

            previewRunning = true;
            // new Handler() binds to the calling thread's Looper, so this post needs openCamera to
            // run on a thread that has one.
            new Handler().postDelayed(new TaskRunnable(this, 0, params), 500);
        } else {
            try {
                selectedCameraId = cameras[currentCameraIndex].cameraId;
                // An out-of-range fpsInd keeps the slot's previous targetFpsIndex.
                if (fpsInd < cameras[currentCameraIndex].fpsRanges.length) {
                    cameras[currentCameraIndex].targetFpsIndex = fpsInd;
                }
                android.os.Process.myTid();
                // The device opens asynchronously and deviceCallback reports on callbackHandler;
                // the await below blocks the caller until stateLatch is released.
                cameraManager.openCamera(selectedCameraId, deviceCallback, callbackHandler);
                stateLatch.await();
            } catch (CameraAccessException cae) {
                Log.e(TAG, "detectCameras: Camera access exception:\n" + cae);
            } catch (SecurityException se) {
                Log.e(TAG, "detectCameras: Don't have permission to use camera: " + se);
            }
        }
        return true;
    }

    /**
     * On a legacy camera, stopPreview releases the current camera while keeping the slot index;
     * the other slot is then reopened with fps index 0. On camera2, captures are aborted and the
     * device is closed and waited on; then the other slot is reopened with its remembered
     * targetFpsIndex. Both paths act only when a camera is currently open.
     */
    public final void switchCamera() {
        if (0 <= currentCameraIndex) {
            if (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == cameras[currentCameraIndex].hardwareLevel) {
                // Open and start preview of the other camera
                if (null != preAndroid5cam) {
                    // Close the current camera
                    stopPreview();
                    // Open the other camera
                    if (1 == cameraCount) {
                        // With a single camera the same slot 0 is reopened.
                        currentCameraIndex = 0;
                    } else {
                        currentCameraIndex = 1 == currentCameraIndex ? 0 : 1;
                    }
                    openCamera(currentCameraIndex, 0);
                    // Still null here if openCamera could not open the new camera, since
                    // stopPreview had cleared it.
                    if (null != preAndroid5cam) {
                        preAndroid5cam.startPreview();
                    } else {
                        previewRunning = false;
                    }
                }
            } else if (null != captureSession && previewRunning) {
                CameraDevice dev = captureSession.getDevice();
                if (null != dev) {
                    try {
                        // Errors from abortCaptures are ignored so the device is still closed.
                        captureSession.abortCaptures();
                    } catch (IllegalArgumentException ia) {
                        ia.toString();
                    } catch (CameraAccessException cae) {
                        cae.toString();
                    }
                    dev.close();
                    stateLatch.await();
                }
                if (cameraCount == 1) {
                    currentCameraIndex = 0;
                } else {
                    currentCameraIndex = 1 != currentCameraIndex ? 1 : 0;
                }
                // Uses the target fps index that was stored for the new slot on its last open.
                openCamera(currentCameraIndex, cameras[currentCameraIndex].targetFpsIndex);
            }
        }
    }
}
