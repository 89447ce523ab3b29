// Stand-in for androidx.activity ActivityResultRegistry implementation held by ComponentActivity (compile-only).
package androidx.activity;

public class h_2 extends androidx.activity.result.f_2 {
}
