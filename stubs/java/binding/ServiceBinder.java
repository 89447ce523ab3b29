// Stand-in for Play Core service connection to the Play Store review service (answers only when a test sets it).
package binding;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ServiceBinder {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ServiceBinder(Context context) {
        this.context = context;
    }

    public Handler handler() {
        return handler;
    }

    PendingIntent reviewFlow() {
        Intent flow = new Intent("review.FLOW").setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_IMMUTABLE);
    }
}
