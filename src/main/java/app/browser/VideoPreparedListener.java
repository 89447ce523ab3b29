/*
 * Once the video player is prepared, it starts playback, shows the browser's media controller, and
 * calls showOverlay on the clip menu with the clip's path and false.
 */
package app.browser;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ClipMenuView overlay;
    public final String path;

    public VideoPreparedListener(ClipMenuView overlay, String path) {
        this.overlay = overlay;
        this.path = path;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.overlay.browser.adapter.show();
        this.overlay.showOverlay(this.path, false);
    }
}
