/*
 * Long-pressing starts the given media player, sends message 105 to the preview's render handler
 * when a preview exists, restores the record button's alpha, and sets wasPaused so the next
 * release handled by ControlTouchListener only clears the flag.
 */
package app.browser;

import android.media.MediaPlayer;
import android.view.View;

import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;

public final class PlayLongClickListener implements View.OnLongClickListener {
    public final VhsCam cam;
    public final MediaPlayer player;

    public PlayLongClickListener(VhsCam cam, MediaPlayer player) {
        this.cam = cam;
        this.player = player;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.cam.wasPaused = true;
        this.player.start();
        Sview preview = this.cam.preview;
        if(preview != null) {
            preview.renderHandler.sendEmptyMessage(105);
        }

        this.cam.recordButton.setAlpha(1f);
        return true;
    }
}
