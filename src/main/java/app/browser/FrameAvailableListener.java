/*
 * Called when the SurfaceTexture receives a new frame. With a camera, it asks the movie encoder to
 * drain while recording. With an importer, it sets frameReady and wakes every thread waiting on
 * renderLock. Both paths run Sview.onFrameAvailable under renderLock. With neither a camera nor an
 * importer, the frame is ignored.
 */
package app.browser;

import android.graphics.SurfaceTexture;

import com.evlenex.vhscommon.Sview;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final RecordingHandler owner;

    public FrameAvailableListener(RecordingHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (this.owner.view.cameraController != null) {
            synchronized (this.owner.view.renderLock) {
                // While recording, each new frame asks the encoder thread for a non-final drain.
                if (this.owner.view.recording) {
                    this.owner.view.movieEncoder.frameAvailable();
                }

                Sview.onFrameAvailable(this.owner.view);
            }
        } else if (this.owner.view.importer != null) {
            synchronized (this.owner.view.renderLock) {
                Sview.onFrameAvailable(this.owner.view);
                this.owner.view.importer.frameReady = true;
                this.owner.view.renderLock.notifyAll();
            }
        }
    }
}
