// Stand-in for Play Core bind-and-run request: the service answers with a review flow.
package binding;

public class BindRequest implements Runnable {
    private final ServiceBinder binder;
    private final tasks.TaskSource source;

    public BindRequest(ServiceBinder binder, tasks.TaskSource source, tasks.TaskSource unbindSource, review.ReviewRequestTask request) {
        this.binder = binder;
        this.source = source;
    }

    @Override
    public void run() {
        source.setResult(new review.ReviewFlowInfo(binder.reviewFlow(), false));
    }
}
