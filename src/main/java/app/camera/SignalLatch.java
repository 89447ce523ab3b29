/*
 * Passes a one-shot wake-up between threads through this object's monitor.
 */
package app.camera;

// await() blocks until signal() is called; each signal is consumed once.
public final class SignalLatch {
    public boolean signaled = false;

    public final void signal() {
        synchronized (this) {
            this.signaled = true;
            notify();
        }
    }

    public final void await() {
        synchronized (this) {
            if (!this.signaled) {
                this.signaled = false;
                while (!this.signaled) {
                    try {
                        // Interrupts are swallowed and the loop checks the flag again, so only
                        // signal() ends the wait.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // The flag is reset on both paths, so a signal sent before await() is used up without
            // blocking.
            this.signaled = false;
        }
    }
}
