// Stand-in for Play Core review result receiver: completes the dialog task on any result.
package review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class ReviewResultReceiver extends ResultReceiver {
    private final tasks.TaskSource source;

    public ReviewResultReceiver(Handler handler, tasks.TaskSource source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        source.task.complete();
    }
}
