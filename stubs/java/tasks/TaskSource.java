// Stand-in for Play Core TaskCompletionSource.
package tasks;

import androidx.activity.u_2;

public class TaskSource {
    public final u_2 task = new u_2();

    public void setResult(Object result) {
        synchronized (task.b) {
            task.k();
            task.a = true;
            task.d = result;
        }
        task.c.c(task);
    }
}
