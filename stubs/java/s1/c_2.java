// Stand-in for Play Core TaskCompletionSource for the review dialog result.
package s1;

public class c_2 {
    public final androidx.activity.Task a = new androidx.activity.Task();
}
