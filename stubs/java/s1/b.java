// Stand-in for Play Core OnCompleteListener.
package s1;

public interface b {
    void b(androidx.activity.Task task);
}
