package androidx.activity;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * The listener queue of a u_2. c() hands each queued listener to the main thread once, in the
 * order they were added.
 */
public final class n_2 {
    private final ArrayDeque<s1.b> queue = new ArrayDeque<>();

    public void a(s1.b listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    public void c(final u_2 task) {
        Handler main = new Handler(Looper.getMainLooper());
        while (true) {
            final s1.b listener;
            synchronized (queue) {
                listener = queue.poll();
            }
            if (listener == null) {
                return;
            }
            main.post(() -> listener.b(task));
        }
    }
}
