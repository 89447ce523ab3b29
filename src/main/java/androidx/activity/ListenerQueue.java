package androidx.activity;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * The listener queue of a Task. flush() hands each queued listener to the main thread once, in the
 * order they were added.
 */
public final class ListenerQueue {
    private final ArrayDeque<tasks.TaskListener> queue = new ArrayDeque<>();

    public void add(tasks.TaskListener listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    public void flush(final Task task) {
        Handler main = new Handler(Looper.getMainLooper());
        while (true) {
            final tasks.TaskListener listener;
            synchronized (queue) {
                listener = queue.poll();
            }
            if (listener == null) {
                return;
            }
            main.post(() -> listener.onComplete(task));
        }
    }
}
