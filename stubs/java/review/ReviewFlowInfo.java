// Stand-in for Play Core ReviewInfo value: the review flow PendingIntent and the no-op flag.
package review;

import android.app.PendingIntent;

public final class ReviewFlowInfo extends ReviewInfo {
    public final PendingIntent flowIntent;
    public final boolean noOp;

    public ReviewFlowInfo(PendingIntent flow, boolean noOp) {
        this.flowIntent = flow;
        this.noOp = noOp;
    }
}
