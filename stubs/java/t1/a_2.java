// Stand-in for Play Core ReviewInfo.
package t1;

public abstract class a_2 {
}
