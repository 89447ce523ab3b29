// Stand-in for Play services completion listener holder (compile-only).
package tasks;

public class ListenerHolder {
    public final Object lock = new Object();
    public CompletionListener listener;
}
