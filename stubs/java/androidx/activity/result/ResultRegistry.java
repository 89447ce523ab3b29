// Stand-in for androidx.activity.result ActivityResultRegistry (compile-only).
package androidx.activity.result;

import android.content.Intent;

public abstract class ResultRegistry {
    /**
     * Always false here; androidx returns true when a callback exists for the request code.
     */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) { return false; }
}
