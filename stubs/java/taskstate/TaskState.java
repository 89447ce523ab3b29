// Stand-in for Play services task listener list (compile-only).
package taskstate;

import java.util.ArrayList;
import java.util.List;

public class TaskState {
    public final Object lock = new Object();
    public final List listeners = new ArrayList();
}
