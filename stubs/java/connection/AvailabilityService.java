// Stand-in for Play services GoogleApiAvailability (compile-only).
package connection;

public class AvailabilityService {
    public static AvailabilityService instance;
}
