// Stand-in for androidx.activity ActivityResultRegistry implementation held by ComponentActivity (compile-only).
package androidx.activity;

public class ComponentResultRegistry extends androidx.activity.result.ResultRegistry {
}
