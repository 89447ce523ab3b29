package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

/**
 * Per-camera state. The index fields point into fpsRanges, and -1 means unset. Callbacks index
 * cameras by the controller's currentCameraIndex.
 */
public final class CameraInfo {
    public String cameraId = null;
    public CameraCharacteristics characteristics = null;

    // Map with all the supported output configurations, resolutions and frame rates
    public StreamConfigurationMap streamMap = null;

    // Size used for the preview buffer
    public Size previewSize = null;

    public int sensorOrientation = -1;
    public float aspectRatio = 1;

    // The supported hardware level; LEGACY means the android.hardware.Camera API is in use
    public int hardwareLevel = -1;

    // Index of the default frame rate range in fpsRanges
    public int fpsIndex = -1;

    // Index of the requested frame rate range in fpsRanges
    public int targetFpsIndex = -1;
    public Range<Integer> exposureRange;
    public Range[] fpsRanges;

    // Supported focus modes, kept as a List in first
    public ConfigHolder focusModes = new ConfigHolder(0, false);

    public boolean hasFlash = false;
    public boolean exposureSupported = false;
}
