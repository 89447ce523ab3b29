package app.camera;

import android.hardware.camera2.CameraManager;

// CameraAvailabilityCallback escuta quando a câmera fica disponível ou indisponível
// Mas atualmente ele não faz nada com esses eventos
public final class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
    /**
     * Availability events change no controller state. Dereferencing the controller throws
     * NullPointerException here if it was built with null.
     */
    public final CameraController controller;

    public CameraAvailabilityCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onCameraAvailable(String cameraId) {
        super.onCameraAvailable(cameraId);
        // Apenas garante que o controller não é nulo
        this.controller.getClass();
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        super.onCameraUnavailable(cameraId);
        // Apenas garante que o controller não é nulo
        this.controller.getClass();
    }
}
