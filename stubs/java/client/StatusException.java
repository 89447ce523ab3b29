// Stand-in for Play services ApiException (compile-only).
package client;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    public StatusException(Status status) {
        super(status.statusCode + ": " + status.statusMessage);
    }
}
