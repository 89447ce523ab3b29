// Stand-in for androidx.core FontRequestCallback (compile-only).
package fontload;

public class FontRequestCallback {
}
