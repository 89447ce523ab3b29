package androidx.activity;

/**
 * A task that completes once, with a result or an exception. Listeners added with addListener()
 * run on the main thread after completion, also when added to a task that is already complete.
 */
public final class Task {
    public boolean completed;
    public final Object lock = new Object();
    public final ListenerQueue listeners = new ListenerQueue();
    public Object result;
    public Exception exception;

    public Task addListener(tasks.TaskListener listener) {
        listeners.add(listener);
        synchronized (lock) {
            if (!completed) {
                return this;
            }
        }
        listeners.flush(this);
        return this;
    }

    public Object getResult() {
        synchronized (lock) {
            if (!completed) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return completed && exception == null;
        }
    }

    public void complete() {
        setResult(null);
    }

    public void setResult(Object value) {
        synchronized (lock) {
            checkNotCompleted();
            completed = true;
            result = value;
        }
        listeners.flush(this);
    }

    public void checkNotCompleted() {
        if (completed) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
