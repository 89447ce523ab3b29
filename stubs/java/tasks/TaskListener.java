// Stand-in for Play Core OnCompleteListener.
package tasks;

public interface TaskListener {
    void onComplete(androidx.activity.Task task);
}
