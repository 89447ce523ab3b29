// Stand-in for Play Core request-review-flow task.
package review;

public class ReviewRequestTask {
    public final ReviewClient client;
    public final tasks.TaskSource source;

    public ReviewRequestTask(ReviewClient client, tasks.TaskSource source, tasks.TaskSource unbindSource) {
        this.client = client;
        this.source = source;
    }
}
