package androidx.activity;

/**
 * A task that completes once, with a result or an exception. Listeners added with a() run on the
 * main thread after completion, also when added to a task that is already complete.
 */
public final class u_2 {
    public boolean a;
    public final Object b = new Object();
    public final n_2 c = new n_2();
    public Object d;
    public Exception e;

    public u_2 a(s1.b listener) {
        c.a(listener);
        synchronized (b) {
            if (!a) {
                return this;
            }
        }
        c.c(this);
        return this;
    }

    public Object g() {
        synchronized (b) {
            if (!a) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (e != null) {
                throw new RuntimeException(e);
            }
            return d;
        }
    }

    public boolean h() {
        synchronized (b) {
            return a && e == null;
        }
    }

    public void j() {
        synchronized (b) {
            k();
            a = true;
            d = null;
        }
        c.c(this);
    }

    public void k() {
        if (a) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
