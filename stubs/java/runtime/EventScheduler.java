// Stand-in for datatransport Scheduler (compile-only).
package runtime;

public class EventScheduler {
    public static EventScheduler shared;
}
