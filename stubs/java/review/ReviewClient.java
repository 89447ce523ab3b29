// Stand-in for Play Core ReviewManager: no Play Store here unless a test sets a service.
package review;

import android.content.Context;

import androidx.emoji2.text.PlayCoreLogger;

import binding.ServiceBinder;

public class ReviewClient {
    public static final PlayCoreLogger logger = new PlayCoreLogger("ReviewService");
    private static ServiceBinder testService;

    public final String packageName;
    public final ServiceBinder service;

    public ReviewClient(Context context) {
        this.packageName = context.getPackageName();
        this.service = testService;
    }

    /** Test hook: a test's own call gives later clients a service that answers; null removes it. */
    public static void setTestService(ServiceBinder service) {
        testService = service;
    }
}
