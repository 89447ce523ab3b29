package androidx.activity;

/* Posted actions, one per kind; the object they act on comes with them. */
public final class i_2 implements Runnable {
    public final int a;
    public final Object b;

    public i_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    /* A failed font request: the library's callback, reached from ConfigHolder only. */
    public i_2(androidx.fragment.app.e_2 holder, int code) {
        this(-1, holder);
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 3:
                // KIND 3 (FileListLoader): owned by the browser work
                break;
            case 4:
                // KIND 4 (SviewGestureListener): owned by the titler work
                break;
            case 5:
                // KIND 5 (SviewTaskRunnable, end of the tutorial): owned by the camera work
                break;
            case 6:
                // KIND 6 (VhsCam.onCreate, after first layout): owned by the camera work
                break;
            default:
                break;
        }
    }
}
