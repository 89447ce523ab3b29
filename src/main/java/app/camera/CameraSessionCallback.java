package app.camera;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

// CameraSessionCallback é o callback que gerencia o estado da sessão de câmera
// Ele escuta quando a sessão fica ativa, configurada, ou é fechada
public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraController controller;

    public CameraSessionCallback(CameraController controller) {
        // Armazena referência para o CameraController
        this.controller = controller;
    }

    @Override
    public void onActive(CameraCaptureSession session) {
        // Chamado quando a sessão fica ativa e pronta para uso
        CameraController controller = this.controller;
        
        // Lê a compensação de exposição atual, pela API antiga ou pela camera2
        CameraInfo info = controller.cameras[controller.currentCameraIndex];
        // On the LEGACY hardware level, exposure comes from the legacy Camera parameters. Otherwise
        // it comes from the camera2 builder, which must hold CONTROL_AE_EXPOSURE_COMPENSATION, since
        // unboxing a missing value throws.
        if (info.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            Camera.Parameters params = controller.preAndroid5cam.getParameters();
            if (params != null) {
                controller.defaultExposure = params.getExposureCompensation();
            }
        } else {
            controller.defaultExposure = controller.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION).intValue();
        }
        
        // Marca que o preview está rodando
        controller.previewRunning = true;

        // Focus is triggered every time the session becomes active, once the preview counts as
        // running.
        controller.triggerAutoFocus();
        
        controller.stateLatch.signal();
    }

    @Override
    public void onCaptureQueueEmpty(CameraCaptureSession session) {
        // Chamado quando a fila de captura está vazia
        // Não faz nada aqui
    }

    @Override
    public void onClosed(CameraCaptureSession session) {
        // Chamado quando a sessão é fechada
        Process.myTid();
        // previewRunning separates a session swap from a shutdown. The device is closed only when
        // a session closes while the preview is not running.
        if (!this.controller.previewRunning) {
            Process.myTid();
            this.controller.cameraDevice.close(); // Fecha o dispositivo de câmera
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        // Chamado quando a configuração da sessão falha
        // Releases an open that waits for the session.
        this.controller.stateLatch.signal();
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // Chamado quando a sessão está configurada e pronta para captura
        CameraController controller = this.controller;
        // Stored before the repeating request is set, so other code can stop or replace it.
        controller.captureSession = session;
        
        try {
            // Inicia captura contínua repetidamente
            session.setRepeatingRequest(
                controller.requestBuilder.build(), // CaptureRequest configurado
                controller.captureCallback,        // Callback para resultados de captura
                null);                             // Handler (null = thread atual)
        } catch (CameraAccessException e) {
            // On failure only a log is written, and captureSession stays set even though no
            // request repeats.
            Log.e("Cam2Controller", "createCameraCaptureSession: setRepeatingRequest failed");
        }
    }

    @Override
    public void onReady(CameraCaptureSession session) {
        // Chamado quando a sessão está pronta para receber novas requisições
        // Não faz nada aqui
    }

    @Override
    public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
        // Chamado quando uma superfície está preparada para uso
        // Não faz nada aqui
    }
}
