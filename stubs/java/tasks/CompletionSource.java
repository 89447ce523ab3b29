// Stand-in for Play services TaskCompletionSource (compile-only).
package tasks;

public class CompletionSource {
    public void fail(Exception e) {}
}
