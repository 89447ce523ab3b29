// Stand-in for Play Core ReviewInfo.
package review;

public abstract class ReviewInfo {
}
