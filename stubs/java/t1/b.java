// Stand-in for Play Core ReviewInfo value: the review flow PendingIntent and the no-op flag.
package t1;

import android.app.PendingIntent;

public final class b extends a_2 {
    public final PendingIntent a;
    public final boolean b;

    public b(PendingIntent flow, boolean noOp) {
        this.a = flow;
        this.b = noOp;
    }
}
