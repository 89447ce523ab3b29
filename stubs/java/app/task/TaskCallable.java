// Stand-in for androidx.core RequestExecutor callable (compile-only).
package app.task;

public interface TaskCallable {
    Object call() throws Exception;
}
