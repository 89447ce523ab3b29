// Stand-in for Play Core review exception carrying a Status.
package errors;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {
    public StatusException(Status status) {
        super(status.statusMessage);
    }
}
