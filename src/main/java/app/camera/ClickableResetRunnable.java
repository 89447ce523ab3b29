/*
 * Makes the sequence container clickable again when run. It is posted with a delay after each
 * image step, so taps are ignored until it runs, whatever its action value.
 */
package app.camera;

public final class ClickableResetRunnable implements Runnable {
    public final int action;
    public final AnimationState state;

    public ClickableResetRunnable(AnimationState animationState, int kind) {
        this.action = kind;
        this.state = animationState;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.state.container.setClickable(true);
                break;
            default:
                this.state.container.setClickable(true);
                break;
        }
    }
}
