// Stand-in for datatransport CreationContext (compile-only).
package backend;

import android.content.Context;

public class BackendContext {
    public BackendContext(Context context, androidx.activity.result.TransportRequest request) {}
}
