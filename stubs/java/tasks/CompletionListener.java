// Stand-in for Play services OnCompleteListener (compile-only).
package tasks;

public interface CompletionListener {
    void onComplete(androidx.activity.Task task);
}
