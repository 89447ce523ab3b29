package app.camera;

import android.hardware.camera2.CameraCaptureSession;

// EmptyCaptureCallback é um callback que não faz nada em resposta aos eventos de captura
// Esta versão não sobrescreve nenhum método de CaptureCallback, ficando completamente vazia
public final class EmptyCaptureCallback extends CameraCaptureSession.CaptureCallback {
    // Serve apenas como receptor válido para o setRepeatingRequest()
}
