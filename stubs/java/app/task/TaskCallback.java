// Stand-in for androidx.core Consumer that RequestExecutor replies to (compile-only).
package app.task;

public interface TaskCallback extends callback.ValueConsumer {
}
