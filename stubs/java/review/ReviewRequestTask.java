// Stand-in for Play Core request-review-flow task (the stand-in service answers in BindRequest).
package review;

public class ReviewRequestTask {
    public ReviewRequestTask(ReviewClient client, tasks.TaskSource source, tasks.TaskSource unbindSource) {
    }
}
