/*
 * Runnable for a RecordingHandler owner. Action 0 enables buttons 7, 2, 3 and 6 on the view's
 * activity. Every other action toggles recording on the owner's view.
 */
package app.browser;

public final class EncoderStartRunnable implements Runnable {
    public final int action;
    public final RecordingHandler owner;

    public EncoderStartRunnable(RecordingHandler owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                owner.view.activity.setButtonsEnabled(new int[]{7, 2, 3, 6}, true);
                return;
            default:
                owner.view.toggleRecording();
        }
    }
}
