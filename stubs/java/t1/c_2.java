// Stand-in for Play Core review result receiver: completes the dialog task on any result.
package t1;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class c_2 extends ResultReceiver {
    private final s1.c_2 source;

    public c_2(Handler handler, s1.c_2 source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        source.a.complete();
    }
}
