/*
 * Holds the mutable state of a tap-through image sequence, shared by the click listener that
 * advances it and the runnable that re-enables taps.
 */
package app.camera;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlenex.vhscommon.VhsCam;

public final class AnimationState {
    public RelativeLayout container;
    public int count;
    public androidx.activity.PostedAction onFinished;
    public int index;
    public ImageView[] images;
    public Handler handler;
    public VhsCam host;
    public RelativeLayout.LayoutParams layoutParams;
    public boolean running;
}
