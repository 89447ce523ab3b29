// Stands in for a camera device's capture request templates (android.hardware.camera2.impl.CameraDeviceImpl) under Robolectric: as Robolectric's ShadowCameraDeviceImpl, with the defaults a camera HAL puts in each template.
package com.evlenex.vhscamcorder.shadows;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.util.Range;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Robolectric's camera device hands out empty request builders; a device's templates hold its
 * defaults (auto 3A, no exposure compensation, flash off, 30 fps, the template's intent and
 * focus mode). Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraTemplates extends ShadowCameraDeviceImpl {

    @Override
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder b = super.createCaptureRequest(templateType);
        boolean video = templateType == CameraDevice.TEMPLATE_RECORD
                || templateType == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT;
        b.set(CaptureRequest.CONTROL_CAPTURE_INTENT, templateType);
        b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        b.set(CaptureRequest.CONTROL_AE_LOCK, false);
        b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(video ? 30 : 15, 30));
        b.set(CaptureRequest.CONTROL_AF_MODE, video ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        b.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        b.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        return b;
    }
}
