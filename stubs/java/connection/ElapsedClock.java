// Stand-in for datatransport UptimeClock (compile-only).
package connection;

public class ElapsedClock {
}
