// Stand-in for datatransport WallTimeClock (compile-only).
package common;

public class WallClock {
    public long getTime() { return System.currentTimeMillis(); }
}
