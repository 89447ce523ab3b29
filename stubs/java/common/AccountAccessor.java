// Stand-in for Play services IAccountAccessor (compile-only).
package common;

public class AccountAccessor {
}
