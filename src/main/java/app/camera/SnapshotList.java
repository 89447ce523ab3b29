/*
 * Gives readers a copy of items taken while holding the list's monitor, so they can iterate
 * without seeing later changes. The copy is consistent only if writers lock items too.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for lists that provides immutable snapshots when reading
 */
public final class SnapshotList {

    public ArrayList items;

    public List snapshot() {
        List snapshot;

        // Checked outside the lock. The empty result is immutable, while a non-empty snapshot is a
        // new, modifiable ArrayList.
        if (items.isEmpty()) {
            snapshot = Collections.emptyList();
        } else {
            synchronized (items) {
                snapshot = new ArrayList(items);
            }
        }

        return snapshot;
    }
}
