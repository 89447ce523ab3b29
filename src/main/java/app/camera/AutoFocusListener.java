package app.camera;

import android.hardware.Camera;

import java.util.List;

// AutoFocusListener é um "ouvinte" que reage quando o processo de auto-foco termina
// Ele recebe notificação se o foco foi bem-sucedido ou não
public final class AutoFocusListener implements Camera.AutoFocusCallback {
    public final CameraController controller;

    public AutoFocusListener(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Callbacks that arrive after the index is reset to -1, for example after a disconnect,
        // are ignored.
        if (camera != null && this.controller.currentCameraIndex >= 0) {
            // Cancela qualquer operação de auto-foco em andamento
            camera.cancelAutoFocus();
            
            // cancelAutoFocus has already run, so a failed focus keeps the current mode. Only a
            // successful one reapplies a mode.
            if (success) {
                try {
                    // Obtém os parâmetros configurados atualmente
                    Camera.Parameters params = camera.getParameters();
                    if (params != null) {
                        String focusModeToConfigure = null;
                        // The list holds Camera.Parameters focus-mode strings kept in
                        // CameraInfo.focusModes.first.
                        List supportedFocusModes = (List) this.controller.cameras[this.controller.currentCameraIndex].focusModes.first;
                        
                        // Prioridade 1: Foco contínuo para vídeo, se suportado
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            focusModeToConfigure = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        } 
                        // Prioridade 2: Foco automático, se suportado
                        else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            focusModeToConfigure = Camera.Parameters.FOCUS_MODE_AUTO;
                        }
                        
                        // Se encontrou um modo de foco válido, aplica-o
                        if (focusModeToConfigure != null) {
                            params.setFocusMode(focusModeToConfigure);
                            // setParameters can throw RuntimeException. The catch below then keeps
                            // the previous mode.
                            camera.setParameters(params);
                        }
                    }
                } catch (RuntimeException e) {
                    // Ignora erros de configuração silenciosamente
                }
            }
        }
    }
}
