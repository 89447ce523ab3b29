// Stand-in for Play Core dialog activity: hands the review result to result_receiver and finishes.
package com.google.android.play.core.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.ResultReceiver;

public class PlayCoreDialogWrapperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent flow = getIntent().getParcelableExtra("confirmation_intent");
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        if (receiver != null) {
            // No review UI here: the flow counts as shown once its PendingIntent arrived.
            receiver.send(flow != null ? RESULT_OK : RESULT_CANCELED, new Bundle());
        }
        finish();
    }
}
