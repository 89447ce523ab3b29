// Stand-in for Play Core TaskCompletionSource (also for the review dialog result).
package tasks;

import androidx.activity.Task;

public class TaskSource {
    public final Task task = new Task();

    public void setResult(Object result) {
        task.setResult(result);
    }
}
